/*
 * Shows the delete-all-items screen and hands its widgets to shared handler objects. The host
 * context must implement DeleteAllItemsListener. The fragment keeps that listener from onAttach to
 * onDetach and uses it only to set the section title when the options menu is built. Clicks and
 * radio changes go to ClickHandler and RadioChangeListener, which receive the fragment itself, so
 * the view fields are public for them to reach.
 */
package com.zenvaria.codeguard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import text.MessageFormatter;
import app.backup.BackPressHandler;
import app.backup.ClickHandler;
import app.backup.RadioChangeListener;

public class DeleteAllItemsFragment extends Fragment implements BackPressHandler
{
    public static final String TAG = DeleteAllItemsFragment.class.getSimpleName();

    /**
     * Null before onAttach and after onDetach, which is why the menu code checks it before use.
     */
    public DeleteAllItemsListener listener;

    public TextView reassuringInfo, keepLoginInfo, newLoginInfo;
    public RadioGroup radioGroup;
    public Button deleteAllButton;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof DeleteAllItemsListener)
        {
            listener = (DeleteAllItemsListener) context;
        }
        else
        {
            // A host that lacks the interface makes attaching fail at once with a RuntimeException
            // whose text MessageFormatter builds from the context.
            throw new RuntimeException(MessageFormatter.build(context, new StringBuilder(),
                    " must implement OnFragmentInteractionListener"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing drops any items already in the menu, so this screen shows none of its own.
        menu.clear();

        if (listener != null)
        {
            listener.setSectionTitle(R.string.title_section_delete_all_items, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Without this call onCreateOptionsMenu is not invoked, and the section title would never
        // be set.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_delete_all_items, container,false);

        reassuringInfo = ((TextView) rootView.findViewById(R.id.delete_all_items_reassuring_info));
        keepLoginInfo = ((TextView) rootView.findViewById(R.id.delete_all_items_keep_login_info));
        newLoginInfo = ((TextView) rootView.findViewById(R.id.delete_all_items_new_login_info));

        radioGroup = ((RadioGroup) rootView.findViewById(R.id.delete_all_items_grp));
        radioGroup.setOnCheckedChangeListener(new RadioChangeListener(this));

        deleteAllButton = ((Button) rootView.findViewById(R.id.delete_all_items_btn));
        deleteAllButton.setOnClickListener(new ClickHandler(this, 2));

        // The check runs right after inflation, so it reads the layout's initial visibility. Later
        // visibility changes do not relabel the button here.
        if (keepLoginInfo.getVisibility() == View.VISIBLE)
        {
            deleteAllButton.setText(R.string.delete_all_items_keep_login_btn_txt);
        }
        else
        {
            deleteAllButton.setText(R.string.delete_all_items_new_login_btn_txt);
        }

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
        // Always returns false; the fragment takes no action of its own on back press.
        return false;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment
     * to be communicated to the activity and potentially other fragments
     * contained in that activity.
     */
    public interface DeleteAllItemsListener
    {
        void setSectionTitle(int sectionTitleBottomId, boolean rtlMode);
        void onDeleteCancelled();
        void onDeleteAllFinished();
    }
}
