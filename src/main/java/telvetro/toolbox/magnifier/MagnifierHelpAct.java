package telvetro.toolbox.magnifier;

import android.app.Activity;
import android.os.Bundle;

/**
 * How to use the magnifier, opened from its "Help" menu.
 */
public class MagnifierHelpAct extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.magnifier_help_act);
	}
}
