package com.velnotix.yisuobao;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velnotix.yisuobao.databinding.HomeUserBinding;

/**
 * "Me" page: a list of entries. Their clicks go to HomeActivity.onClick through android:onClick
 * in the layout.
 */
public class HomeUserFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return HomeUserBinding.inflate(inflater, container, false).getRoot();
    }
}
