package com.daldenia.cn;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/** What the shop panels, detail sheet and remove flow call on the page that hosts them. */
interface DecorShopHost {
    AppCompatActivity activity();

    boolean isShopOpen();

    void onItemChanged(DecorItem item);

    void onItemRemoved(long id);

    void onItemRemovedFromMine(long id);

    void refreshFish();

    void showPendingToast();

    boolean animationsOn();

    void shopClosed();

    /** Offers the theme zip at {@code zip} for saving under {@code name}. */
    void saveThemeFile(File zip, String name);
}
