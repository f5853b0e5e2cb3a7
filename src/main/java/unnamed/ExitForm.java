/*
 * Form with a single exit command; choosing any command on it ends the application through the
 * shared GameMIDlet instance.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * 退出界面
 */
public final class ExitForm extends Form implements CommandListener {

	public static ExitForm instance;

	public ExitForm(String s1) {
		super(s1);
		// Each construction overwrites the static reference with the newest form.
		instance = this;
		addCommand(new Command("退出", Command.EXIT, 1));
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		GameMIDlet.instance.notifyDestroyed();
	}
}
