/*
 * Loads the EzPatchGUI FXML views with their controllers on a running JavaFX toolkit and drives
 * them. fx runs work on the FX application thread and waits up to twenty seconds for it; a handler
 * that opens a modal alert or dialog is posted with Platform.runLater instead, since it blocks
 * until answered, and window, alert and button then find and answer that window. Core's static
 * fields icon, stage and args are shared with the code under test.
 */
package com.weltemex.ezpatchplus.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.weltemex.ezpatchplus.ezp.DepInfo;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ScrollEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The EzPatchGUI views with their controllers (needs a display).
 */
class GuiIT {

	@BeforeAll
	static void startFx() throws Exception {
		Platform.startup(() -> {});
		// Without this the toolkit would exit when the last window closes, as run hides
		// Core.stage, and later tests could no longer use it.
		Platform.setImplicitExit(false);
		Core.icon = new WritableImage(16, 16);
		Files.createDirectories(Path.of("target"));
		Files.writeString(Path.of("target/gui-in.txt"), "say gui\n");
	}

	static <T> T fx(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<>(callable);
		Platform.runLater(task);
		// A failure on the FX thread comes back as ExecutionException, and a hang as
		// TimeoutException after twenty seconds.
		return task.get(20, TimeUnit.SECONDS);
	}

	static void fx(Runnable runnable) throws Exception {
		fx(() -> {
			runnable.run();
			return null;
		});
	}

	/** Waits for a shown window whose scene holds the node, for a handler that waits on it. */
	static Parent window(String selector) throws Exception {
		// Up to 100 polls 100 ms apart, about ten seconds, since the window opens on the FX thread
		// after runLater has returned.
		for (int i = 0; i < 100; i++) {
			Parent found = fx(() -> {
				for (Window window : Window.getWindows()) {
					// The scene root is returned, so for an alert it is the DialogPane that alert
					// casts to.
					if (window.isShowing() && window.getScene().lookup(selector) != null) return window.getScene().getRoot();
				}
				return null;
			});
			if (found != null) return found;
			Thread.sleep(100);
		}
		throw new AssertionError("no window with " + selector);
	}

	/** The content text of the shown alert, which is then answered with OK. */
	static String alert() throws Exception {
		DialogPane pane = (DialogPane) window(".dialog-pane");
		String text = fx(pane::getContentText);
		// OK is pressed when the pane has it, otherwise YES; the sleep lets the blocked handler
		// resume before the caller checks its effect.
		fx(() -> ((Button) pane.lookupButton(pane.getButtonTypes().contains(ButtonType.OK) ? ButtonType.OK : ButtonType.YES)).fire());
		Thread.sleep(200);
		return text;
	}

	static Button button(Parent root, String text) {
		for (Node node : root.lookupAll(".button")) {
			if (node instanceof Button && text.equals(((Button) node).getText())) return (Button) node;
		}
		throw new AssertionError(text);
	}

	static <T> T load(String view) throws Exception {
		return fx(() -> {
			// The view is found next to Core, and a Stage is built for it so controllers can reach
			// their window through getScene().getWindow().
			FXMLLoader loader = new FXMLLoader(Core.class.getResource(view));
			Parent root = loader.load();
			Stage stage = new Stage();
			stage.setScene(new Scene(root));
			return loader.getController();
		});
	}

	@Test
	void runChecksItsFieldsAndBuildsTheLegacyArguments() throws Exception {
		Controller form = load("Form.fxml");
		fx(() -> {
			Core.stage = (Stage) form.f_inputFile.getScene().getWindow();
			Core.stage.show();
		});
		// On a fresh form, edit and remove are disabled and so is the output field.
		assertTrue(form.b_editDep.isDisable() && form.b_remDep.isDisable() && form.f_outputFile.isDisable());

		// Posted, not awaited, because run blocks on the alert it opens.
		Platform.runLater(form::run);
		assertEquals("入力ファイルは必須です", alert());
		fx(() -> form.f_inputFile.setText("target/nope.txt"));
		Platform.runLater(form::run);
		assertEquals("入力ファイルが存在しません", alert());
		fx(() -> {
			form.f_inputFile.setText("target/gui-in.txt");
			form.f_patchID.setText("stone");
			form.f_damage.setText("x");
		});
		Platform.runLater(form::run);
		assertEquals("データ値に数値以外が記入されています", alert());

		fx(() -> {
			form.f_damage.setText("3");
			form.f_NBT.setText("{a:1}");
			form.t_depTable.getItems().add(new DepInfo(1, 2, 3, "dirt", "false", false));
			form.cb_unpatch.setSelected(true);
			form.changeUnpatch();
		});
		// changeUnpatch empties the existing row's dependency ID and relabels the c_rep column.
		assertEquals("", form.t_depTable.getItems().get(0).getDepID());
		assertEquals("上書きパッチID", form.c_rep.getText());
		fx(form::run);
		// Awaited this time: with valid fields, run leaves the legacy argument list in Core.args
		// and hides the stage instead of alerting.
		assertArrayEquals(new String[] { "!unpatch", "stone@3@{a:1}", "-i", "target/gui-in.txt", "-u", "1,2,3,,dirt" }, Core.args);
		assertFalse(Core.stage.isShowing());
	}

	@Test
	void dependenciesAreAddedEditedAndRemoved() throws Exception {
		Controller form = load("Form.fxml");
		Platform.runLater(form::addDependency);
		Parent dialog = window("#f_depID");
		fx(() -> {
			((TextField) dialog.lookup("#f_x")).setText("a");
			button(dialog, "OK").fire();
		});
		// The dialog stays open after a rejected OK, so the same dialog root is filled in again.
		assertEquals("入力に不正な文字が含まれています", alert());
		fx(() -> {
			((TextField) dialog.lookup("#f_x")).setText("1");
			((TextField) dialog.lookup("#f_y")).setText("2");
			((TextField) dialog.lookup("#f_z")).setText("3");
			((javafx.scene.control.CheckBox) dialog.lookup("#cb_useDep")).fire();
			button(dialog, "OK").fire();
		});
		assertEquals("空の入力が含まれています", alert());
		fx(() -> {
			((TextField) dialog.lookup("#f_depID")).setText("dirt");
			button(dialog, "OK").fire();
		});
		// Lets the dialog close and the row reach the table, which happen after runLater has
		// returned.
		Thread.sleep(300);
		assertEquals("dirt", form.t_depTable.getItems().get(0).getDepID());

		fx(() -> form.t_depTable.getSelectionModel().select(0));
		// Selecting a row enables the edit button.
		assertFalse(form.b_editDep.isDisable());
		Platform.runLater(form::editDependency);
		Parent edit = window("#f_depID");
		assertEquals("1", fx(() -> ((TextField) edit.lookup("#f_x")).getText()));
		fx(() -> {
			((TextField) edit.lookup("#f_x")).setText("7");
			button(edit, "OK").fire();
		});
		Thread.sleep(300);
		assertEquals(7, form.t_depTable.getItems().get(0).getX());

		fx(() -> form.t_depTable.getSelectionModel().select(0));
		Platform.runLater(form::removeDependency);
		// Removal asks first; answering the confirmation empties the table.
		assertEquals("本当に削除しますか?", alert());
		assertTrue(form.t_depTable.getItems().isEmpty());
	}

	@Test
	void theUnpatchDialogTakesAReplacement() throws Exception {
		DepEditCon dialog = load("Dependency_Unpatch.fxml");
		fx(() -> {
			dialog.initValues((Stage) dialog.f_x.getScene().getWindow(), null, true);
			dialog.f_x.setText("1");
			dialog.f_y.setText("2");
			dialog.f_z.setText("3");
			dialog.cb_Replace.setSelected(true);
			dialog.setUseRepl();
			dialog.f_replID.setText("stone");
			dialog.f_replNBT.setText("{a:");
			dialog.close();
		});
		assertEquals("NBTの形式が不正です", alert());
		fx(() -> {
			dialog.f_replNBT.setText("{a:1}");
			dialog.close();
		});
		assertTrue(dialog.isEndSuccess());
		// No damage was entered, so the middle field of the replacement ID is 0.
		assertEquals("stone@0@{a:1}", dialog.getDepInfo().getReplID());

		DepEditCon bare = load("Dependency_Unpatch.fxml");
		fx(() -> {
			bare.initValues((Stage) bare.f_x.getScene().getWindow(), new DepInfo(1, 2, 3, "", "", true), true);
			bare.close();
		});
		assertTrue(bare.isEndSuccess(), "an entry without dependency or replacement is confirmed as it is");
	}

	@Test
	void theIdPickerFiltersPagesAndPicks() throws Exception {
		IDSelCon picker = load("SelID.fxml");
		fx(() -> {
			Stage stage = (Stage) picker.gp_blocks.getScene().getWindow();
			picker.InitValues(stage.getScene(), stage);
			stage.show();
		});
		// Gives the shown stage time to lay out, so the grid has its size before the page label is
		// read.
		Thread.sleep(500);
		String first = fx(() -> picker.l_page.getText());
		assertTrue(first.startsWith("ページ 1 / "), first);
		fx(picker::buttonRight);
		assertTrue(fx(() -> picker.l_page.getText()).startsWith("ページ 2 / "));
		// A scroll with deltaY and totalDeltaY of 40, all else zero, goes back one page.
		fx(() -> picker.gp_blocks.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 0, 0, 0, 0, false, false, false, false, false, false,
				0, 40, 0, 40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null)));
		assertTrue(fx(() -> picker.l_page.getText()).startsWith("ページ 1 / "));
		// a grid under 100 px high still holds a row
		fx(() -> {
			picker.gp_blocks.resize(picker.gp_blocks.getWidth(), 60);
			picker.onSizeChanged();
		});

		fx(() -> picker.f_searchInput.setText("command"));
		// Typing in the search field filters at once; three IDs match command.
		assertEquals(3, picker.result.size());
		// Child 1's click handler runs twice with a null event; afterwards the picker holds
		// command_block and its stage is hidden.
		for (int i = 0; i < 2; i++) fx(() -> picker.gp_blocks.getChildren().get(1).getOnMouseClicked().handle(null));
		assertNotNull(picker.getResult());
		assertEquals("command_block", picker.getResult());
		assertTrue(picker.hasDamage() && picker.hasNBT());
		assertFalse(picker.stage.isShowing());
	}
}
