package mgr;

import com.jalrevo.mlf.annotation.Manager;
import com.jalrevo.mlf.domain.IManager;

/**
 * A @Manager for SuperManagerTest whose construction or init fails while its switch is on.
 */
@Manager(name = "FlakyManager")
public class FlakyManager implements IManager {

	public static boolean failBuild;
	public static boolean failInit;

	public FlakyManager() {
		if (failBuild) {
			throw new IllegalStateException("cannot be built");
		}
	}

	@Override
	public void baseInit() {
	}

	@Override
	public void init() {
		if (failInit) {
			throw new IllegalStateException("cannot be initialized");
		}
	}

	@Override
	public void afterInit() {
	}
}
