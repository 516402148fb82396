/**
 * Runnable whose run method returns immediately without doing any work.
 */
public class SinglefileThread implements Runnable {

	@Override
	public void run() {
	}

}
