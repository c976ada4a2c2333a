// Stand-in for the sign-in SDK's login history list adapter: one line per account name.
package com.nd.overseas.mvp.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class LoginHistoryAdapter extends ArrayAdapter<String> {
    public LoginHistoryAdapter(Context context, List<String> accounts) {
        super(context, android.R.layout.simple_list_item_1, accounts);
    }
}
