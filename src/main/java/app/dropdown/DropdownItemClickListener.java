package app.dropdown;

import android.view.View;
import android.widget.AdapterView;

/**
 * The Item click listener which is used in DropdownPopupSpinner.
 */
public class DropdownItemClickListener implements AdapterView.OnItemClickListener {
    public final DropdownPopupSpinner spinner;

    public DropdownItemClickListener(DropdownPopupSpinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // a negative position means the popup's current selection is used
        Object item = position < 0
                ? (spinner.listPopup.isShowing() ? spinner.listPopup.mDropDownList.getSelectedItem() : null)
                : spinner.getAdapter().getItem(position);
        DropdownPopupSpinner.applySelectedItem(spinner, item);

        AdapterView.OnItemClickListener onItemClickListener = spinner.getOnItemClickListener();
        if (onItemClickListener != null) {
            if (v == null || position < 0) {
                v = spinner.listPopup.isShowing() ?
                        spinner.listPopup.mDropDownList.getSelectedView() : null;
                position = spinner.listPopup.isShowing() ?
                        spinner.listPopup.mDropDownList.getSelectedItemPosition() : -1;
                id = spinner.listPopup.isShowing() ?
                        spinner.listPopup.mDropDownList.getSelectedItemId() : Long.MIN_VALUE;
            }
            // The listener is always handed the popup's list rather than the spinner, and it
            // receives -1 and Long.MIN_VALUE when the popup is closed and there is nothing
            // selected.
            onItemClickListener.onItemClick(spinner.listPopup.mDropDownList, v, position, id);
        }
        // The popup is dismissed only after the item has been applied and the listener has run, so
        // both of them still see the open list.
        spinner.listPopup.dismiss();
    }
}
