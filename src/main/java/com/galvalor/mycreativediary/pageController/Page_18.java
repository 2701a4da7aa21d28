/*
 * Page on activity_page_18. After the shared setup, it shows a SubscribeAlert each time it is
 * created while VariableStorage.bSubscribed is false.
 */
package com.galvalor.mycreativediary.pageController;

import android.os.Bundle;

import com.galvalor.mycreativediary.R;
import com.galvalor.mycreativediary.SubscribeAlert;
import com.galvalor.mycreativediary.VariableStorage;

public class Page_18 extends Page {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_page_18);
        super.onCreate(savedInstanceState);

        if (!VariableStorage.bSubscribed){
            new SubscribeAlert(this).show();
        }

    }

}
