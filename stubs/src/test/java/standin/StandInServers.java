package standin;

import java.io.IOException;

/**
 * Starts and stops the stand-in servers together (web, speech, translator), for the tests and
 * for running the app against them by hand (main: prints the addresses, runs until stopped).
 */
public final class StandInServers {

	public final SpeechServer speech;
	public final WebServer web;
	public final TranslatorServer translator;

	private StandInServers(SpeechServer speech, WebServer web, TranslatorServer translator) {
		this.speech = speech;
		this.web = web;
		this.translator = translator;
	}

	public static StandInServers startAll() throws IOException {
		SpeechServer speech = new SpeechServer().start();
		return new StandInServers(speech, new WebServer(speech.port()).start(), new TranslatorServer().start());
	}

	public void stopAll() {
		web.stop();
		translator.stop();
		try {
			speech.stop();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws IOException {
		StandInServers s = startAll();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stopAll));
		System.out.println("server address (config/web): " + s.web.address());
		System.out.println("speech server:               " + s.speech.address());
		System.out.println("translator:                  " + s.translator.url());
		System.out.println("accounts (password " + WebServer.PASSWORD + "): " + WebServer.USER + " normal, " + WebServer.FROZEN
				+ " frozen, " + WebServer.TO_COMPLETE + " to complete, " + WebServer.UNAUTHORISED + " needs an authorised terminal");
	}
}
