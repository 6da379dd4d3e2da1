package zendesk.configurations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the Zendesk SDK stand-in: starts a stand-in screen with its configurations in the
 * intent extra EXTRA_CONFIGURATIONS.
 */
public final class ConfigurationHelper {
    public static final String EXTRA_CONFIGURATIONS = "zendesk.configurations";

    private ConfigurationHelper() {
    }

    /**
     * The screen's own configuration is added unless the given list already holds one of its
     * type.
     */
    public static void show(Context context, Class<? extends Activity> screen, Configuration own, List<Configuration> configurations) {
        ArrayList<Configuration> all = new ArrayList<>(configurations);
        boolean hasOwn = own == null;
        for (Configuration configuration : configurations) {
            hasOwn |= own != null && own.getClass().isInstance(configuration);
        }
        if (!hasOwn) {
            all.add(own);
        }
        Intent intent = new Intent(context, screen);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_CONFIGURATIONS, all);
        context.startActivity(intent);
    }
}
