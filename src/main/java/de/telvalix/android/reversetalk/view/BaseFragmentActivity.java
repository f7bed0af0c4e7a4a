/*
 * Base for single-fragment screens. Subclasses supply the fragment through createFragment, and
 * onCreate inflates activity_fragment and places that fragment in fragment_container.
 */
package de.telvalix.android.reversetalk.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dftztz.gj.R;

/**
 * An activity whose content is one fragment, added once; a recreated activity keeps the restored
 * one.
 */
public abstract class BaseFragmentActivity extends AppCompatActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so adding
        // another here would stack a duplicate in the container.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            fm.beginTransaction().add(R.id.fragment_container, createFragment()).commit();
        }
    }
}
