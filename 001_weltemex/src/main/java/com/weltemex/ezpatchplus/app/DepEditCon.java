/*
 * Controller for a dialog that edits one DepInfo entry: its coordinates, an optional dependency
 * item, and a replacement. initValues fills the fields from an existing entry by splitting strings
 * of the form "id@damage@nbt". close() validates the input, normalizes unused fields and sets
 * endSuccess. The caller then reads isEndSuccess and getDepInfo after the window closes. The
 * replacement slot depends on isUnpatch: in unpatch mode it holds a second item string, and
 * otherwise it holds the check box state as "true" or "false".
 */
package com.weltemex.ezpatchplus.app;

import com.weltemex.ezpatchplus.ezp.DepInfo;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import net.querz.nbt.io.ParseException;
import net.querz.nbt.io.SNBTParser;

public class DepEditCon{
	/**
	 * Decides how the replacement slot is read in initValues and written in getReplStr, and
	 * whether the replacement box is tied to the dependency box.
	 */
	boolean isUnpatch;

	@FXML TextField
	f_x,
	f_y,
	f_z,
	f_depID,
	f_depDamage,
	f_depNBT,
	f_replID,
	f_replDamage,
	f_replNBT;

	@FXML CheckBox
	cb_useDep,
	cb_Replace;

	@FXML Label
	l_depID,
	l_depDamage,
	l_depNBT,
	l_replID,
	l_replDamage,
	l_replNBT;

	@FXML Button
	b_selDepID,
	b_selReplID;

	Stage stage;
	/**
	 * Set to true only by close() once every check passes. It stays false if the window is closed
	 * any other way.
	 */
	boolean endSuccess = false;

	void initValues(Stage stage, DepInfo depInfo, boolean isUnpatch){
		this.stage = stage;
		this.isUnpatch = isUnpatch;
		// A null depInfo leaves the fields as FXML set them, which is the case for a new entry.
		if(depInfo != null){
			f_x.setText(Integer.toString(depInfo.getX()));
			f_y.setText(Integer.toString(depInfo.getY()));
			f_z.setText(Integer.toString(depInfo.getZ()));
			// Limit 3 keeps any '@' inside the NBT text in the third element. An entry saved
			// without a dependency holds "", which splits into one empty element.
			String[] contents = depInfo.getDepID().split("@", 3);
			if(1 <= contents.length && !contents[0].isEmpty()){
				cb_useDep.setSelected(true);
				setUseDep();
				f_depID.setText(contents[0]);
				// A damage of "-1" marks an unset value and is shown as an empty field.
				if(2 <= contents.length && !contents[1].equals("-1"))
					f_depDamage.setText(contents[1]);
				if(3 == contents.length && !contents[2].equals(""))
					f_depNBT.setText(contents[2]);
			}
			if(isUnpatch){
				contents = depInfo.getReplID().split("@", 3);
				if(1 <= contents.length && !contents[0].isEmpty()){
					cb_Replace.setSelected(true);
					setUseRepl();
					f_replID.setText(contents[0]);
					if(2 <= contents.length && !contents[1].equals("-1"))
						f_replDamage.setText(contents[1]);
					if(3 == contents.length && !contents[2].equals(""))
						f_replNBT.setText(contents[2]);
				}
			}else cb_Replace.setSelected(Boolean.parseBoolean(depInfo.getReplID()));
		}
	}

	boolean isEndSuccess(){
		return endSuccess;
	}

	DepInfo getDepInfo(){
		// Each coordinate getter parses field text and throws NumberFormatException on
		// non-integers, so this is meant to be called after close() succeeds.
		return new DepInfo(getX(), getY(), getZ(), getDepStr(), getReplStr(), isUnpatch);
	}

	String getDepID(){
		return f_depID.getText();
	}

	int getDepDamage(){
		return Integer.parseInt(f_depDamage.getText());
	}

	String getDepNBT(){
		return f_depNBT.getText();
	}

	/**
	 * Damage is kept as a positional slot whenever NBT is present. For example, "stone" with
	 * damage "-1" and NBT "{a:1}" gives "stone@0@{a:1}", so -1 comes back as 0. Damage "3" with no
	 * NBT gives "stone@3". An unchecked box gives "".
	 */
	String getDepStr(){
		if(cb_useDep.isSelected())
			if(f_depNBT.getText().isEmpty())
				if(f_depDamage.getText().equals("-1"))
					return f_depID.getText();
				else return f_depID.getText() + "@" + f_depDamage.getText();
			else if(f_depDamage.getText().equals("-1"))
				return f_depID.getText() + "@0@" + f_depNBT.getText();
			else return f_depID.getText() + "@" + f_depDamage.getText() + "@" + f_depNBT.getText();
		else return "";
	}

	String getReplID(){
		return f_replID.getText();
	}

	int getReplDamage(){
		return Integer.parseInt(f_replDamage.getText());
	}

	String getReplNBT(){
		return f_replNBT.getText();
	}

	/**
	 * In unpatch mode this uses the same encoding as getDepStr. Otherwise it returns the check box
	 * state as "true" or "false".
	 */
	String getReplStr(){
		if(isUnpatch)
			if(cb_Replace.isSelected())
				if(f_replNBT.getText().isEmpty())
					if(f_replDamage.getText().equals("-1"))
						return f_replID.getText();
					else return f_replID.getText() + "@" + f_replDamage.getText();
				else if(f_replDamage.getText().equals("-1"))
					return f_replID.getText() + "@0@" + f_replNBT.getText();
				else return f_replID.getText() + "@" + f_replDamage.getText() + "@" + f_replNBT.getText();
			else return "";
		else return getUseRepl();
	}

	String getUseRepl(){
		return Boolean.toString(cb_Replace.isSelected());
	}

	int getX(){
		return Integer.parseInt(f_x.getText());
	}

	int getY(){
		return Integer.parseInt(f_y.getText());
	}

	int getZ(){
		return Integer.parseInt(f_z.getText());
	}

	/**
	 * Enables or disables the dependency controls to match the check box. Outside unpatch mode,
	 * turning the dependency off forces the replacement box on and locks it.
	 */
	@FXML void setUseDep(){
		b_selDepID.setDisable(!cb_useDep.isSelected());
		f_depDamage.setDisable(!cb_useDep.isSelected());
		f_depNBT.setDisable(!cb_useDep.isSelected());
		l_depID.setDisable(!cb_useDep.isSelected());
		l_depDamage.setDisable(!cb_useDep.isSelected());
		l_depNBT.setDisable(!cb_useDep.isSelected());
		if(!isUnpatch){
			cb_Replace.setDisable(!cb_useDep.isSelected());
			if(!cb_useDep.isSelected())cb_Replace.setSelected(true);
		}
	}

	@FXML void setUseRepl(){
		b_selReplID.setDisable(!cb_Replace.isSelected());
		f_replDamage.setDisable(!cb_Replace.isSelected());
		f_replNBT.setDisable(!cb_Replace.isSelected());
		l_replID.setDisable(!cb_Replace.isSelected());
		l_replDamage.setDisable(!cb_Replace.isSelected());
		l_replNBT.setDisable(!cb_Replace.isSelected());
	}

	/**
	 * Opens the ID selector as a modal window and blocks in showAndWait. A null result leaves the
	 * fields untouched. Otherwise the damage and NBT fields are enabled according to what the
	 * chosen ID supports.
	 */
	@FXML void selDepID(){
		try{
			FXMLLoader loader = new FXMLLoader(getClass().getResource("SelID.fxml"));
			BorderPane root = loader.load();
			Scene scene = new Scene(root);
			Stage stage = new Stage();
			IDSelCon controller = loader.getController();
			controller.InitValues(scene, stage);
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("ブロックIDを選択...");
			stage.getIcons().add(Core.icon);
			stage.setScene(scene);
			stage.setMinHeight(220);
			stage.setMinWidth(315);
			stage.showAndWait();
			if(controller.getResult() != null){
				f_depID.setText(controller.getResult());
				f_depDamage.setDisable(!controller.hasDamage());
				f_depNBT.setDisable(!controller.hasNBT());
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Works the same way as selDepID, but fills the replacement fields.
	 */
	@FXML void selReplID(){
		try{
			FXMLLoader loader = new FXMLLoader(getClass().getResource("SelID.fxml"));
			BorderPane root = loader.load();
			Scene scene = new Scene(root);
			Stage stage = new Stage();
			IDSelCon controller = loader.getController();
			controller.InitValues(scene, stage);
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("ブロックIDを選択...");
			stage.getIcons().add(Core.icon);
			stage.setScene(scene);
			stage.setMinHeight(220);
			stage.setMinWidth(315);
			stage.showAndWait();
			if(controller.getResult() != null){
				f_replID.setText(controller.getResult());
				f_replDamage.setDisable(!controller.hasDamage());
				f_replNBT.setDisable(!controller.hasNBT());
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Checks coordinates, then the dependency, then the replacement. An empty ID throws
	 * IllegalArgumentException, a negative or non-numeric damage throws NumberFormatException, and
	 * NBT that SNBTParser rejects throws ParseException.
	 */
	@FXML void close(){
		try{
			Integer.parseInt(f_x.getText());
			Integer.parseInt(f_y.getText());
			Integer.parseInt(f_z.getText());
			if(cb_useDep.isSelected()){
				if(f_depID.getText().isEmpty())throw new IllegalArgumentException();
				// An empty damage field passes this check and is later set to "-1".
				if(!f_depDamage.isDisable() & !f_depDamage.getText().isEmpty() && Integer.parseInt(f_depDamage.getText()) < 0)throw new NumberFormatException();
				if(!f_depNBT.isDisable() & !f_depNBT.getText().equals(""))new SNBTParser(f_depNBT.getText()).parse();

			}
			if(isUnpatch & cb_Replace.isSelected()){
				if(f_replID.getText().isEmpty())throw new IllegalArgumentException();
				if(!f_replDamage.isDisable() & !f_replDamage.getText().isEmpty() && Integer.parseInt(f_replDamage.getText()) < 0)throw new NumberFormatException();
				if(!f_replNBT.isDisable() & !f_replNBT.getText().isEmpty())new SNBTParser(f_replNBT.getText()).parse();
				//未使用のフィールドを消去
				if(f_replDamage.isDisable() | f_replDamage.getText().isEmpty())f_replDamage.setText("-1");
				if(f_replNBT.isDisable())f_replNBT.setText("");
			}
			// The dependency fields are normalized only after every check has passed, so a
			// rejected entry keeps the text the user typed.
			if(cb_useDep.isSelected()){
				//未使用のフィールドを消去
				if(f_depDamage.isDisable() | f_depDamage.getText().isEmpty())f_depDamage.setText("-1");
				if(f_depNBT.isDisable())f_depNBT.setText("");
			}
			endSuccess = true;
			stage.close();
		}catch(NumberFormatException e){
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("入力エラー");
			alert.setHeaderText("入力の内容を確認してください");
			alert.setContentText("入力に不正な文字が含まれています");
			alert.show();
		}catch(ParseException e){
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("入力エラー");
			alert.setHeaderText("入力の内容を確認してください");
			alert.setContentText("NBTの形式が不正です");
			alert.show();
		}catch(IllegalArgumentException e){
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("入力エラー");
			alert.setHeaderText("入力の内容を確認してください");
			alert.setContentText("空の入力が含まれています");
			alert.show();
		}
	}
}
