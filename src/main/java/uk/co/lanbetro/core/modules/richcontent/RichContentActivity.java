package uk.co.lanbetro.core.modules.richcontent;

import androidx.fragment.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts a {@link RichContentFragment}, which displays rich content to the user, such as a
 * "place" or a "page" from a bundle.
 */
public class RichContentActivity extends BaseFragmentActivity {

	/**
	 * Returns a new fragment on every call, so nothing carries over from an earlier instance.
	 */
	@Override
	public Fragment createFragment() {
		return new RichContentFragment();
	}

}
