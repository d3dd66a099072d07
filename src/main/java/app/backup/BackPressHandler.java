package app.backup;

/**
 * This interface declares the abstract function signature for any Android
 * <code>fragment</code> that responds to the back-button input event.
 * 
 * Contains a single abstract method that a <code>BackPressHandler</code> must implement.
 */
public interface BackPressHandler {

	/**
	 * Any class (such as a fragment) which implements <code>BackPressHandler</code> can perform additional
	 * functionality to handle the back-button event instead of simply closing the fragment.
	 * 
	 * @return true, if the implementing class handles the back-button event.
	 */
	boolean onBackPressed();
}
