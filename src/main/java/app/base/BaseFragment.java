package app.base;

import androidx.fragment.app.Fragment;

/**
 * Common base of the main screen's tab fragments, so MainActivity can keep and restore their
 * saved state and ask whether one is visible through one type.
 */
public class BaseFragment extends Fragment {

    /**
     * The framework calls this public no-argument constructor when it recreates a fragment from
     * saved state.
     */
    public BaseFragment() {
    }
}
