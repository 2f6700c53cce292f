package net.pelvador.io;

public class ShellUtils {

	/**
	 * Receives the output of a running program line by line, then its exit code. Both are called
	 * on the thread that runs the program.
	 */
	public interface ShellCallback {
		void shellOut(String line);

		void processComplete(int exitCode);
	}
}
