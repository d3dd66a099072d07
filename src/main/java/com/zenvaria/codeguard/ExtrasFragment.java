/*
 * Shows the extras section, whose only control is one button whose clicks go to a ClickHandler
 * given this fragment. The host context must implement ExtrasListener. The fragment holds it
 * between onAttach and onDetach and uses it to set the section title both when the options menu is
 * built and when the configuration changes.
 */
package com.zenvaria.codeguard;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import text.MessageFormatter;
import app.backup.BackPressHandler;
import app.backup.ClickHandler;

/**
 * A fragment for the extras section.
 */
public class ExtrasFragment extends Fragment implements BackPressHandler
{
    public static final String TAG = ExtrasFragment.class.getSimpleName();

    /**
     * Null outside the attach-detach window, hence the checks before each use.
     */
    public ExtrasListener listener;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof ExtrasListener)
        {
            listener = (ExtrasListener) context;
        }
        else
        {
            // Attaching to a host without the interface throws at once.
            throw new RuntimeException(MessageFormatter.build(context, new StringBuilder(),
                    " must implement OnFragmentInteractionListener"));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // re-set the title
        if (listener != null)
        {
            listener.setSectionTitle(R.string.title_section_extras, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops any items already in the menu before the title is set.
        menu.clear();

        if (listener != null)
        {
            listener.setSectionTitle(R.string.title_section_extras, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_extras, container, false);

        Button connectToWsButton = (Button) rootView.findViewById(R.id.connect_to_ws_btn);
        connectToWsButton.setOnClickListener(new ClickHandler(this, 3));

        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onBackPressed()
    {
        return false;
    }

    /**
     * The fragment itself calls only setSectionTitle; the host supplies both callbacks.
     */
    public interface ExtrasListener
    {
        void onConnectToWsRequested();
        void setSectionTitle(int sectionTitleBottomId, boolean rtlMode);
    }
}
