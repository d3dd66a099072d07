/*
 * ViewModel that, when cleared, empties the item list inside the linked ContentViewModel's current
 * result, stopping quietly at any null along the chain.
 */
package app.backup;

public class ContentClearTask extends androidx.lifecycle.ViewModel {
    public ContentViewModel viewModel;

    @Override
    public void onCleared() {
        if(viewModel != null){
            Result<DeviceList> result = viewModel.getValue();
            if(result != null && result.value != null && result.value.items != null) {
                result.value.items.clear();
            }
        }
    }
}
