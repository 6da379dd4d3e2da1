package zendesk.support.guide;

import android.app.Activity;

/**
 * Stand-in for the Zendesk SDK's help center screen: a plain activity whose intent carries its
 * configurations.
 */
public class HelpCenterActivity extends Activity {
    public static HelpCenterConfiguration.Builder builder() {
        return new HelpCenterConfiguration.Builder();
    }
}
