/*
 * Supplies the submission pager with a single checklist page and keeps a handle on that page's
 * fragment. The title array depends on likelyListHidden, but getPageTitle always returns its first
 * entry.
 */
package edu.nornedor.birds.ebird.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.SubmissionChecklistFragment;

public class SubmissionPagerAdapter extends FragmentPagerAdapter {

    private SubmissionChecklistFragment likelyFragment;
    /**
     * Read only in the constructor, to pick the title array.
     */
    private boolean likelyListHidden=false;

    private String[] pageTitles;

    public SubmissionPagerAdapter(FragmentManager fm, Context context, boolean likelyListHidden) {
        super(fm);
        this.likelyListHidden = likelyListHidden;

        int pageTitlesRes;
        if(likelyListHidden) {
            // likely list is hidden; use the submission_page_titles_likely_hidden to exclude the likely list title
            pageTitlesRes = R.array.submission_page_titles_likely_hidden;
        } else {
            pageTitlesRes = R.array.submission_page_titles;
        }
        pageTitles = context.getResources().getStringArray(pageTitlesRes);
    }

    public SubmissionChecklistFragment getLikelyFragment() {
        return likelyFragment;
    }

    /**
     * Always builds a new fragment. The pager calls this only when the FragmentManager holds no
     * fragment for the page.
     */
    @Override
    public SubmissionChecklistFragment getItem(int pos) {
        return new SubmissionChecklistFragment();

    }

    /**
     * super may return a fragment restored by the FragmentManager rather than one from getItem, so
     * page 0's reference is captured here. getLikelyFragment returns null until this has run.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // get the fragment object
        Fragment createdFragment = (Fragment) super.instantiateItem(container, position);

        // based on the position, save reference to the sub page frgment of likely list fragment
        if(position == getLikelyPageIndex()) {
            likelyFragment = (SubmissionChecklistFragment) createdFragment;
        }
        return createdFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles[0];
    }

    @Override
    public int getCount() {
        // With a single page, getLikelyPageIndex's 0 is the only valid position.
        return 1; // Currently only 1 page.
    }

    public int getLikelyPageIndex() {
        return 0;
    }
}
