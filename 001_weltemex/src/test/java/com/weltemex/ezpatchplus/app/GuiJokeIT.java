/*
 * Calls Base's private invoke0 with an empty argument map, and a daemon thread fills in the
 * EzPatchGUI form that opens, entering the input file and patch ID and pressing the run button.
 * The arguments the GUI leaves in the map go to the legacy Compressor, whose output a TestConsole
 * catches.
 */
package com.weltemex.ezpatchplus.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.weltemex.TestConsole;
import com.weltemex.ezpatch.af.af2021.Base;
import com.weltemex.ezpatch.engines.v3l.Compressor;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

/**
 * With no terminal the 2021 package opens EzPatchGUI; its argument list runs the legacy engine.
 */
class GuiJokeIT {

	@Test
	void theWindowsArgumentsRunTheLegacyEngine() throws Exception {
		// Anything the code resolves from user.home now comes from the stub tree.
		System.setProperty("user.home", Path.of("../stubs/minecraft").toAbsolutePath().toString());
		Path textures = Path.of(".work/res/mc");
		// Removing earlier output makes this run convert the textures again, which the assertion
		// below checks.
		if (Files.exists(textures)) Util.delete(textures);
		// what an interrupted setup leaves behind
		Files.createDirectories(Path.of(".work/res/1.10.2/assets"));
		Files.writeString(Path.of(".work/res/1.10.2/assets/minecraft"), "");
		Files.createDirectories(Path.of("target"));
		Files.writeString(Path.of("target/gui-in.txt"), "say gui\n");

		TestConsole.daemon(() -> {
			try {
				while (Core.stage == null || !Core.stage.isShowing()) Thread.sleep(100);
				Platform.runLater(() -> {
					((TextField) Core.stage.getScene().lookup("#f_inputFile")).setText("target/gui-in.txt");
					((TextField) Core.stage.getScene().lookup("#f_patchID")).setText("stone");
					Core.stage.getScene().getRoot().lookupAll(".button").stream()
							.filter(node -> "実行".equals(((Button) node).getText())).findFirst().ifPresent(node -> ((Button) node).fire());
				});
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		Map<String, List<List<String>>> args = new HashMap<>();
		Method invoke0 = Base.class.getDeclaredMethod("invoke0", Map.class);
		invoke0.setAccessible(true);
		// -1 means Base.invoke would carry on rather than exit.
		assertEquals(-1, invoke0.invoke(new Base(), args));
		assertTrue(Files.exists(textures.resolve("blocks/command_block_back.png")), "the first run converts the textures");
		// remove checks the chosen engine and leaves only the rest of the map for Compressor.
		assertEquals(List.of(List.of("v3-legacy")), args.remove("-engine"));

		try (TestConsole console = new TestConsole(80, 25)) {
			Compressor.compress(args);
			assertTrue(console.screen().contains("Command:say gui") && console.screen().contains("処理は正常に終了しました。"), console.screen());
		}
	}
}
