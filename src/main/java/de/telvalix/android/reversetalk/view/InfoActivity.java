/*
 * Supplies a new InfoFragment through the createFragment override of BaseFragmentActivity.
 */
package de.telvalix.android.reversetalk.view;

import androidx.fragment.app.Fragment;

public class InfoActivity extends BaseFragmentActivity {
  @Override
  protected Fragment createFragment() {
    return new InfoFragment();
  }
}
