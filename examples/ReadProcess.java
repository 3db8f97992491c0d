import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Runs a command, prints each line of its standard output and standard error as "type: text", exits with its status. */
public class ReadProcess {
	public static void main (String[] args) throws Exception {
		Process process = new ProcessBuilder (args).start ();
		AsyncReadLine out = new AsyncReadLine (new BufferedReader (new InputStreamReader (process.getInputStream ())), "stdout");
		AsyncReadLine err = new AsyncReadLine (new BufferedReader (new InputStreamReader (process.getErrorStream ())), "stderr");
		AsyncReadLine.JavaEventListener listener = event -> System.out.println (event.eventData[1] + ": " + event.eventData[0]);
		out.addJavaEventListener (listener);
		err.addJavaEventListener (listener);
		int status = process.waitFor ();
		while (!out.wasNullRead || !err.wasNullRead)
			Thread.sleep (10);
		System.exit (status);
	}
}
