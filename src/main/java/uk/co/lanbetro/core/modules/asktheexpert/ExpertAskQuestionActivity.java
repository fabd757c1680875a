/*
 * Hosts the question form fragment and passes every runtime-permission result it receives on to
 * each fragment in its support fragment manager.
 */
package uk.co.lanbetro.core.modules.asktheexpert;

import androidx.fragment.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Holds the Ask the Expert fragment
 *
 */
public class ExpertAskQuestionActivity extends BaseFragmentActivity {

    @Override
    public Fragment createFragment() {
        return new ExpertAskQuestionFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The form asks for camera permission through this activity, so the result arrives here
        // and has to be forwarded to reach the fragment.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
