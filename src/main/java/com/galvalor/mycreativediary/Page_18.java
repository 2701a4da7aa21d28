package com.galvalor.mycreativediary;

import android.os.Bundle;

public class Page_18 extends BasePage {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_page_18);
        super.onCreate(savedInstanceState);

        // Non-subscribers get the lock dialog on top, but the page still loads underneath.
        if (!Main.subscribed) {
            StickerLockDialog stickerLockDialog = new StickerLockDialog(this);
            stickerLockDialog.show();
        }
    }
}
