/*
 * JavaFX controller for a form that collects patch settings, checks them, and turns them into a
 * command-line argument array stored in Core.args before closing Core.stage. Choices are made in
 * modal child windows (block ID selection and the dependency editor), and each window's result is
 * read back once showAndWait returns. The dependency table of DepInfo rows follows unpatchState:
 * switching the checkbox converts every row and renames the replacement column. run() validates
 * fields in a fixed order and stops at the first error after an alert, so Core.args is written
 * only after every check passes.
 */
package com.weltemex.ezpatchplus.app;

import com.weltemex.ezpatchplus.ezp.DepInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import net.querz.nbt.io.ParseException;
import net.querz.nbt.io.SNBTParser;

public class Controller {
	
	@FXML
	TextField f_inputFile, f_patchID, f_cntSep, f_damage, f_NBT;
	
	@FXML
	TextField f_outputFile;
	
	@FXML
	Button b_remDep, b_editDep, b_selOut;
	
	@FXML
	ToggleGroup OutputChoice;
	
	@FXML
	RadioButton rb_outConsole, rb_outFile;

	@FXML
	Label l_fileName;
	
	@FXML
	TableView<DepInfo> t_depTable;
	
	@FXML
	TableColumn<DepInfo, Integer> c_x, c_y, c_z;
	
	@FXML
	TableColumn<DepInfo, String> c_dep, c_rep;
	
	@FXML
	CheckBox cb_unpatch;
	
	/**
	 * Last mode applied by changeUnpatch; it picks which dependency FXML is loaded and how run()
	 * encodes each table row.
	 */
	boolean unpatchState = false;
	
	/**
	 * Owner window for the file choosers, supplied through setStage.
	 */
	Stage stage;
	
	void setStage(Stage stage) {
		this.stage = stage;
	}
	
	@FXML
	void initialize() {
		// PropertyValueFactory looks up DepInfo getters by these names through reflection, so each
		// string must match a DepInfo property or the column stays empty.
		c_x.setCellValueFactory(new PropertyValueFactory<>("x"));
		c_y.setCellValueFactory(new PropertyValueFactory<>("y"));
		c_z.setCellValueFactory(new PropertyValueFactory<>("z"));
		c_dep.setCellValueFactory(new PropertyValueFactory<>("depID"));
		c_rep.setCellValueFactory(new PropertyValueFactory<>("replID"));
		
		t_depTable.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// The selected index is -1 when nothing is selected, so edit and remove are
				// enabled only for an index inside the item list; editDependency and
				// removeDependency rely on this and never check the selection themselves.
				boolean state = (newValue.intValue() >= 0) & (newValue.intValue() < t_depTable.getItems().size());
				b_editDep.setDisable(!state);
				b_remDep.setDisable(!state);
			}
		});
	}
	
	@FXML
	void selPatchID() {
		try {	//ID選択ウィンドウの表示
			// The FXML is resolved relative to this class's package.
			FXMLLoader loader = new FXMLLoader(getClass().getResource("SelID.fxml"));
			
			BorderPane pane = loader.load();
			Scene scene = new Scene(pane);
			Stage stage = new Stage();
						
			IDSelCon controller = loader.getController();
			controller.InitValues(scene, stage);
			
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("ブロックIDを選択...");
			stage.getIcons().add(Core.icon);
			
			stage.setScene(scene);
			stage.setMinHeight(220);
			stage.setMinWidth(315);
			// showAndWait blocks until the modal window closes; a null result means nothing was
			// chosen and leaves the fields as they were, otherwise damage and NBT are enabled only
			// if the chosen ID supports them.
			stage.showAndWait();
			
			if (controller.getResult() != null) {
				f_patchID.setText(controller.getResult());
				f_damage.setDisable(!controller.hasDamage());
				f_NBT.setDisable(!controller.hasNBT());
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
    @FXML
    void addDependency() {
    	try {	//依存情報設定ウィンドウを表示
      		// The editor layout follows the current mode, and the null DepInfo passed below asks
      		// the editor for a new entry rather than an edit.
      		FXMLLoader loader = new FXMLLoader(getClass().getResource(unpatchState ? "Dependency_Unpatch.fxml" : "Dependency_Normal.fxml"));
      		
    		BorderPane pane = loader.load();
    		Scene scene = new Scene(pane);
    		Stage stage = new Stage();
    		
    		DepEditCon controller = loader.getController();
    		controller.initValues(stage, null, unpatchState);
    		
    		stage.initModality(Modality.APPLICATION_MODAL);
    		stage.setTitle("依存情報を設定...");
            stage.getIcons().add(Core.icon);
            stage.setScene(scene);
            stage.setMinHeight(220);
            stage.setMinWidth(315);
            stage.showAndWait();
            
            // A row is appended only when the editor reports success; closing it any other way
            // adds nothing.
            if (controller.isEndSuccess()) t_depTable.getItems().add(controller.getDepInfo());
            
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }

    @FXML
    void removeDependency() {
    	if (Util.alert(AlertType.CONFIRMATION, "5000兆円欲しい!!!!", "確認", "本当に削除しますか?") == ButtonType.OK) {
    		// Removes the row at the selected index, which the button-disabling listener keeps
    		// valid.
    		t_depTable.getItems().remove(t_depTable.getSelectionModel().getSelectedIndex());
    	}
    }

    @FXML
    void editDependency() {
    	try {	//依存情報設定ウィンドウを表示
      		FXMLLoader loader = new FXMLLoader(getClass().getResource(unpatchState ? "Dependency_Unpatch.fxml" : "Dependency_Normal.fxml"));
      		
    		BorderPane pane = loader.load();
    		Scene scene = new Scene(pane);
    		Stage stage = new Stage();
    		
    		DepEditCon controller = loader.getController();
    		// The index is captured before the dialog opens so the edited row replaces the same
    		// position below.
    		int index = t_depTable.getSelectionModel().getSelectedIndex();
    		controller.initValues(stage, t_depTable.getItems().get(index), unpatchState);
    		
    		stage.initModality(Modality.APPLICATION_MODAL);
    		stage.setTitle("依存情報を設定...");
            stage.getIcons().add(Core.icon);
            stage.setScene(scene);
            stage.setMinHeight(220);
            stage.setMinWidth(315);
            stage.showAndWait();
            
            if (controller.isEndSuccess()) t_depTable.getItems().set(index, controller.getDepInfo());
            
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }

    @FXML
    void changeOutputSetting() {
    	// Label, path field and browse button are enabled together only when output goes to a
    	// file.
    	if (rb_outFile.isSelected()) {
    		l_fileName.setDisable(false);
    		f_outputFile.setDisable(false);
    		b_selOut.setDisable(false);
    	} else {
    		l_fileName.setDisable(true);
    		f_outputFile.setDisable(true);
    		b_selOut.setDisable(true);
    	}
    }
    
    @FXML
    void changeUnpatch() {
    	// Acting only on a real change stops a repeated event from toggling every row twice and
    	// undoing the conversion.
    	if (cb_unpatch.isSelected() != unpatchState) {
    		unpatchState = cb_unpatch.isSelected();
    		t_depTable.getItems().forEach(d -> d.toggle());
    		c_rep.setText(unpatchState ? "上書きパッチID" : "上書き");
    		// Rows are changed in place rather than replaced, so the table must be redrawn
    		// explicitly to show the new values.
    		t_depTable.refresh();
    	}
    }
    
	@FXML
	void selInputFile() {
		FileChooser fc = new FileChooser();
		fc.setTitle("ファイルを選択...");
		// Browsing starts in the working directory.
		fc.setInitialDirectory(new File("."));
		
		File result = fc.showOpenDialog(stage);
		
		if (result != null) {
			try {
				// The canonical path is absolute with "." and ".." resolved; if it cannot be built
				// the error is shown instead.
				f_inputFile.setText(result.getCanonicalPath());
			} catch (IOException e) {
				Util.alertStacktrace(e);
			}
		}
	}
	
	@FXML
	void selOutputFile() {
		FileChooser fc = new FileChooser();
		fc.setTitle("ファイルを選択...");
		fc.setInitialDirectory(new File("."));
		
		File result = fc.showSaveDialog(stage);
		
		if (result != null) {
			try {
				f_outputFile.setText(result.getCanonicalPath());
			} catch (IOException e) {
				Util.alertStacktrace(e);
			}
		}
	}
	
	@FXML
	void run() {
		
		// Each check below shows an error alert and returns, leaving Core.args and the window
		// untouched.
		if (f_inputFile.getText().isEmpty()) {	//入力チェック
			Util.alert(
					AlertType.ERROR, 
					"実行時引数チェックエラー", 
					"入力の内容を確認してください", 
					"入力ファイルは必須です" 	);
			return;
		}
		
		try {
			// Paths.get throws InvalidPathException for a string the file system cannot parse,
			// which is caught below.
			Path path = Paths.get(f_inputFile.getText());
			
			if (!Files.exists(path)) {
				Util.alert(
						AlertType.ERROR, 
						"実行時引数チェックエラー", 
						"入力の内容を確認してください", 
						"入力ファイルが存在しません" 	);
				return;
			}
		
		} catch (InvalidPathException e) {
			Util.alert(
					AlertType.ERROR, 
					"実行時引数チェックエラー", 
					"入力の内容を確認してください", 
					"入力ファイル名が不正です" 	);
			return;
		}
		
		if (f_patchID.getText().isEmpty()) {
			Util.alert(
					AlertType.ERROR, 
					"実行時引数チェックエラー", 
					"入力の内容を確認してください", 
					"パッチIDを空にすることはできません" 	);
			return;
		}
		
		// Damage is checked only when the field is enabled and filled; "*" and "-1" get their own
		// message before numeric parsing.
		if (!f_damage.isDisable() && !f_damage.getText().isEmpty()) {
			try {
				if (f_damage.getText().equals("*") | f_damage.getText().equals("-1")) {
					Util.alert(
							AlertType.ERROR, 
							"実行時引数チェックエラー", 
							"入力の内容を確認してください", 
							"データ値をワイルドカード指定することはできません" 	);
					return;
				}
				
				int val = Integer.parseInt(f_damage.getText());
				
				// Accepted range is 0 to 15 inclusive: "7" passes, "16" is out of range, "a" fails
				// parsing.
				if (val < 0 | 15 < val ) {
					Util.alert(
							AlertType.ERROR, 
							"実行時引数チェックエラー", 
							"入力の内容を確認してください", 
							"データ値が範囲外です" 	);
					return;
				}
			} catch (NumberFormatException e) {
				Util.alert(
						AlertType.ERROR, 
						"実行時引数チェックエラー", 
						"入力の内容を確認してください", 
						"データ値に数値以外が記入されています" 	);
				return;
			}
		}
		
		if (!f_NBT.isDisable() && !f_NBT.getText().isEmpty()) {
			try {
				// The parsed tag is discarded; only its syntax is checked.
				new SNBTParser(f_NBT.getText()).parse();
			} catch (ParseException e) {
				Util.alert(
						AlertType.ERROR, 
						"実行時引数チェックエラー", 
						"入力の内容を確認してください", 
						"NBTの形式が不正です" 	);
				return;
			}
		}
		
		if (rb_outFile.isSelected()) {
			if (f_outputFile.getText().isEmpty()) {
				Util.alert(
						AlertType.ERROR, 
						"実行時引数チェックエラー", 
						"入力の内容を確認してください", 
						"出力先を指定してください" 	);
				return;
			}
			
			try {
				Path path = Paths.get(f_outputFile.getText());
				
				// After YES the existing file is deleted right away, before the arguments are
				// built; any other answer shows a cancel notice and stops.
				if (Files.exists(path)) {
					if (Util.alert(
							AlertType.CONFIRMATION,
							"エチレングリコールジステアラート",
							"確認",
							"ファイルは既に存在します。上書きしますか？",
							ButtonType.YES,
							ButtonType.NO) != ButtonType.YES) {
						
						Util.alert(
								AlertType.INFORMATION,
								"33-4",
								"情報",
								"プログラムはユーザー操作によりキャンセルされました");
						return;
					}
					else {
						Files.delete(path);
					}
				}
				
			} catch (InvalidPathException e) {
				Util.alert(
						AlertType.ERROR, 
						"実行時引数チェックエラー", 
						"入力の内容を確認してください", 
						"出力先パスが不正です" 	);
				return;
			} catch (IOException e) {
				Util.alertStacktrace(e);
				return;
			}
			
		}
		
		if (!f_cntSep.getText().isEmpty()) {
			try {
				// Only checked to be a valid long; the original text is what gets passed on, so
				// "10" passes and "1e3" is rejected.
				Long.parseLong(f_cntSep.getText());
			
			} catch (NumberFormatException e) {
				Util.alert(
						AlertType.ERROR, 
						"実行時引数チェックエラー", 
						"入力の内容を確認してください", 
						"データ値に数値以外が記入されています" 	);
				return;
			}
		}
		
		List<String> args = new ArrayList<>();
		
		if (cb_unpatch.isSelected()) {
			args.add("!unpatch");
		}
		// The patch is given as id@damage@NBT; an NBT without a damage takes damage 0.
		String patch = f_patchID.getText();
		// Example: ID "stone" with empty damage and NBT "{a:1}" gives "stone@0@{a:1}"; with damage
		// "3" and no NBT it gives "stone@3".
		boolean damage = !f_damage.isDisable() && !f_damage.getText().isEmpty();
		boolean nbt = !f_NBT.isDisable() && !f_NBT.getText().isEmpty();
		if (damage || nbt) patch += "@" + (damage ? f_damage.getText() : "0");
		if (nbt) patch += "@" + f_NBT.getText();
		args.add(patch);
		args.add("-i");
		
		// A path containing a space is quoted, with backslashes doubled and quotes escaped, e.g.
		// C:\My Dir\a becomes "C:\\My Dir\\a".
		if (f_inputFile.getText().indexOf(' ') != -1) {
			args.add("\"" + f_inputFile.getText().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
		} else {
			args.add(f_inputFile.getText());
		}
		
		if (rb_outFile.isSelected()) {
			args.add("-o");
			
			if (f_outputFile.getText().indexOf(' ') != -1) {
				args.add("\"" + f_outputFile.getText().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
			} else {
				args.add(f_outputFile.getText());
			}
		}
		
		if (!f_cntSep.getText().isEmpty()) {
			args.add("-c");
			args.add(f_cntSep.getText());
		}
		
		// Dependencies are joined with ';', each starting with its coordinates as x,y,z.
		if (1 <= t_depTable.getItems().size()) {
			args.add("-u");
			StringBuilder sb = new StringBuilder();
			
			boolean isFirst = true;
			
			for (DepInfo inf: t_depTable.getItems()) {
				if (isFirst) {
					isFirst = false;
				} else {
					sb.append(';');
				}
				
				sb.append(inf.getX() + "," + inf.getY() + "," + inf.getZ());
				
				// Unpatch mode appends only non-empty IDs: both empty gives "1,2,3", only
				// replacement "1,2,3,,b", only dependency "1,2,3,a", both "1,2,3,a,b".
				if (unpatchState) {
					if (inf.getDepID().isEmpty()) {
						if (!inf.getReplID().isEmpty()) {
							sb.append(",," + inf.getReplID());
						}
						continue;
					}
					
					if (inf.getReplID().isEmpty()) {
						sb.append("," + inf.getDepID());
						continue;
					}
					
					sb.append("," + inf.getDepID() + "," + inf.getReplID());
					
				} else {
					// Normal mode treats the replacement column as a boolean text; a row with no
					// dependency keeps just its coordinates, and ",true" is appended whenever that
					// text does not parse as true, so "false" or "" yields "1,2,3,a,true".
					if (inf.getDepID().isEmpty()) continue;
					sb.append("," + inf.getDepID());
					if (!Boolean.parseBoolean(inf.getReplID())) sb.append(",true");
				}
				
			}
			
			args.add(sb.toString());
		}
		
		// Core.args is assigned only here, after all checks have passed.
		Core.args = args.toArray(new String[args.size()]);
		
		close();
		Core.stage.close();
		
	}
	
	@FXML
	void close() {
		// Swapping in an empty close-request handler means closing by this route does not run
		// whatever handler was installed on the main stage earlier.
		Core.stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			public void handle(WindowEvent event) {}
		});
		Core.stage.close();
	}
	
}
