package com.weltemex.ezpatch.af.af2021;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.weltemex.TestConsole;

/**
 * A JVM of its own: the joke opens the package jar as a file system, as nothing before it in a run
 * does.
 */
class ImageJokeIT {

	@Test
	void imageShowsThePicture() throws Exception {
		try (TestConsole console = new TestConsole(80, 30)) {
			Base base = new Base();
			base.joke = Joke.JokeID.Image;
			base.terminal = console.terminal;
			assertTrue(Index.afContent(base));
			assertTrue(console.screen().length() > 80 * 10, "the picture fills the terminal");
		}
	}
}
