package unnamed;

import android.content.Context;

/** Picks the Chinese text when the context's first locale is Chinese, else the English one. */
public final class Localized {
    private Localized() {}

    public static String text(Context context, String zh, String en) {
        return "zh".equals(context.getResources().getConfiguration().getLocales().get(0).getLanguage()) ? zh : en;
    }
}
