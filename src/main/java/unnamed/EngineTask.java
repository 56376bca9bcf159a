package unnamed;

import com.talvitec.engine.Engine;
import com.talvitec.gui.Main;

/**
 * A generic operation executed with an Engine.
 *
 * @see com.talvitec.engine.Engine
 */
public abstract class EngineTask {
	/**
	 * Runs on the given engine; any exception thrown is left to the caller.
	 */
	public abstract void execute(Engine engine) throws Exception;
	
	/**
	 * Prints the trace and shows the message through the main error handler; the message may be
	 * null.
	 */
	public static void printError(Throwable e) {
		e.printStackTrace();
	    Main.infoError.handleMessage(e.getMessage());
	}
}
