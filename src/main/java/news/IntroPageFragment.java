/*
 * Shows one page of the intro: newInstance stores the page number in the fragment arguments, and
 * onCreateView inflates the matching layout for pages 0 to 3.
 */
package news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cz.alvozo.computer.R;

/**
 * Intro fragment
 */
public class IntroPageFragment extends Fragment {

    public static IntroPageFragment newInstance(int position) {
        Bundle args = new Bundle();
        // The "pg" key must match the key read in onCreateView.
        args.putInt("pg", position);
        IntroPageFragment fragment = new IntroPageFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments mean page 0; a negative number or one above 3 uses the fifth layout.
        int pos = 0;
        Bundle args = getArguments();
        if (args!=null)
            pos = args.getInt("pg", 0);

        ViewGroup root;
        if (pos==0)
            root = (ViewGroup) inflater.inflate(R.layout.fragment_intro_0, container, false);
        else if (pos==1)
            root = (ViewGroup) inflater.inflate(R.layout.fragment_intro_1, container, false);
        else if (pos==2)
            root = (ViewGroup) inflater.inflate(R.layout.fragment_intro_2, container, false);
        else if (pos==3)
            root = (ViewGroup) inflater.inflate(R.layout.fragment_intro_3, container, false);
        else
            root = (ViewGroup) inflater.inflate(R.layout.fragment_intro_4, container, false);

        return root;
    }

}
