/*
 * After the layout and Page setup, a SubscribeAlert is shown over the page when Main.subscribed is
 * false.
 */
package com.galvalor.mycreativediary;

import android.os.Bundle;

import com.galvalor.mycreativediary.pageController.Page;

public class Page_18 extends Page {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_page_18);
        super.onCreate(savedInstanceState);

        if (!Main.subscribed) {
            new SubscribeAlert(this).show();
        }
    }
}
