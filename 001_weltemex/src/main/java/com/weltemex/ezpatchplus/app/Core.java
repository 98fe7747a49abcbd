/*
 * Builds a cache of enlarged block and item textures on first run, then opens the main JavaFX
 * window. run() starts the toolkit early so that a progress alert can be shown while it works. If
 * .work/res/mc is missing, it extracts the Minecraft client jar from the launcher folder for the
 * current OS into a temporary directory, doubles the size of each texture into the cache, and
 * removes the temporary directory. It then loads the window icon from the cache into the static
 * field icon, which start() reads after launch().
 */
package com.weltemex.ezpatchplus.app;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.animation.AnimationTimer;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

public class Core extends Application{
	public static Stage stage;
	public static Alert initAlert;
	public static final String TITLE = "EzPatchGUI DevEdition";
	public static Image icon;
	public static String[] args;

	public static void main(final String[] args){
		run();
	}

	public static String[] run(){
		// Creating a JFXPanel starts the JavaFX toolkit, so Platform.runLater below works before
		// launch() is called.
		new JFXPanel();
		//初期化(resディレクトリにMinecraftのデータを置いているなら不要)
		args = null;
		Path mc = Paths.get(".work/res/mc");
		// The whole setup is skipped when the cache directory exists, and the code goes straight
		// to loading resources.
		if(Files.notExists(mc)){
			// The setup alert closes before the window opens: the toolkit must not exit with it.
			Platform.setImplicitExit(false);
			// The alert is built and shown on the FX thread, while extraction continues on the
			// calling thread.
			Platform.runLater(new Runnable(){

				@Override
				public void run(){
					initAlert = new Alert(Alert.AlertType.INFORMATION);
					initAlert.setTitle("初回セットアップ");
					initAlert.setHeaderText("初回セットアップを行っています");
					initAlert.setContentText("これには数分ほどかかる場合があります。\nしばらくお待ちください......");
					initAlert.show();
				}
			});
			Path mcjar;
			// The launcher folder is chosen from the prefix of os.name. Any OS other than Windows,
			// macOS or Linux ends the process with status 1.
			if(System.getProperty("os.name").toLowerCase().startsWith("windows"))
				mcjar = Paths.get(System.getProperty("user.home") + "/AppData/Roaming/.minecraft/versions/1.10.2/1.10.2.jar");
			else if(System.getProperty("os.name").toLowerCase().startsWith("mac"))
				mcjar = Paths.get(System.getProperty("user.home") + "/Library/Application Support/minecraft/versions/1.10.2/1.10.2.jar");
			else if(System.getProperty("os.name").toLowerCase().startsWith("linux"))
				mcjar = Paths.get(System.getProperty("user.home") + "/.minecraft/versions/1.10.2/1.10.2.jar");
			else{
				System.err.println("Unsupported OS");
				System.exit(1);
				return null;
			}
			if(Files.notExists(mcjar)){
				System.err.println("minecraft data file not found");
				System.exit(1);
				return null;
			}
			try{
				// Pauses the setup thread for one second while the alert is being shown on the FX
				// thread.
				Thread.sleep(1000);
			}catch(InterruptedException e){
				//NO-OP
			}
			Path tempDir = Paths.get(".work/res/1.10.2");
			try{
				// Leftovers of an interrupted setup are cleared first.
				Util.delete(tempDir);
				// Each jar entry is written under tempDir, using the entry name as its relative
				// path.
				ZipInputStream jarStream = new ZipInputStream(Files.newInputStream(mcjar));
				ZipEntry nextEntry;
				while((nextEntry = jarStream.getNextEntry()) != null){
					Path dest = Paths.get(tempDir.toString(), nextEntry.getName());
					if(nextEntry.isDirectory()){
						Files.createDirectories(dest);
						continue;
					}
					Files.createDirectories(dest.getParent());
					byte[] buf = new byte[1024];
					// CREATE_NEW throws if the file already exists. That IOException ends the
					// process, so the directory has to be cleared beforehand.
					OutputStream os = Files.newOutputStream(dest, StandardOpenOption.CREATE_NEW, StandardOpenOption.TRUNCATE_EXISTING);
					int n;
					while((n = jarStream.read(buf)) != -1){
						os.write(buf, 0, n);
					}
					os.close();
				}
				jarStream.close();
				// Only the blocks and items texture folders are converted, each into a folder of
				// the same name under .work/res/mc.
				for(File dir: new File[]{new File(".work/res/1.10.2/assets/minecraft/textures/blocks"), new File(".work/res/1.10.2/assets/minecraft/textures/items")}){
					Files.createDirectories(Paths.get(".work/res/mc", dir.getName()));
					for(File file: dir.listFiles()){
						// Files ending in mcmeta are not images, so they are skipped.
						if(file.getName().toLowerCase().endsWith("mcmeta"))continue;
						BufferedImage orig = ImageIO.read(file);
						// Nearest-neighbour doubling reads only the top-left 16x16 pixels. For
						// example, source pixel (3,5) fills (6,10), (7,10), (6,11) and (7,11). A
						// taller strip texture therefore keeps only its first 16x16 frame.
						BufferedImage scaled = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
						for(int x = 0; x < 16; x++){
							for(int y = 0; y < 16; y++){
								int src = orig.getRGB(x, y);
								scaled.setRGB(x * 2, y * 2, src);
								scaled.setRGB(x * 2 + 1, y * 2, src);
								scaled.setRGB(x * 2, y * 2 + 1, src);
								scaled.setRGB(x * 2 + 1, y * 2 + 1, src);
							}
						}
						ImageIO.write(scaled, "png", new File(".work/res/mc/" + dir.getName() + "/" + file.getName()));
					}
				}
				Util.delete(tempDir);
			}catch(IOException e){
				e.printStackTrace();
				System.exit(1);
				return null;
			}
			// The alert is closed on the FX thread once the cache has been written.
			Platform.runLater(new Runnable(){
				@Override
				public void run(){
					initAlert.close();
				}

			});
		}
		//以降実行に必要なリソース読み込み
		try{
			// The icon comes from the cache, so a missing or partial cache ends the process here.
			try(InputStream in = new BufferedInputStream(new FileInputStream(new File(".work/res/mc/blocks/command_block_back.png")))){
				icon = new Image(in);
			}
		}catch(IOException e){
			System.out.println("ファイルが見つかりません。恐らく.workフォルダを消し飛ばせば治ります");
			e.printStackTrace();
			System.exit(1);
			return null;
		}
		//メインクラス開始

		launch(args);
		return args;
	}

	/**
	 * Loads Form.fxml, gives its controller the stage, fixes the window size and replaces the
	 * close action with an animation.
	 */
	public void start(Stage primaryStage){
		try{
			stage = primaryStage;
			FXMLLoader loader = new FXMLLoader(getClass().getResource("Form.fxml"));
			AnchorPane root = loader.load();
			Controller controller = loader.getController();
			controller.setStage(primaryStage);
			Scene scene = new Scene(root);
			primaryStage.setTitle(TITLE);
			primaryStage.getIcons().add(icon);
			primaryStage.setScene(scene);
			// Setting the minimum and maximum to the same values locks the window at 480x515.
			primaryStage.setHeight(515);
			primaryStage.setWidth(480);
			primaryStage.setMinHeight(primaryStage.getHeight());
			primaryStage.setMaxHeight(primaryStage.getHeight());
			primaryStage.setMinWidth(primaryStage.getWidth());
			primaryStage.setMaxWidth(primaryStage.getWidth());
			primaryStage.centerOnScreen();
			// Every close request is consumed, so the close button never closes the window. The
			// handling flag ignores further requests while the animation runs.
			primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>(){
				boolean handling = false;
				@Override
				public void handle(WindowEvent event){
					event.consume();
					if(handling)return;
					handling = true;
					final double x = primaryStage.getX();
					final double y = primaryStage.getY();
					new AnimationTimer(){
						int frame = 0;
						Stage stage2;
						@Override
						public void handle(long now){
							// The offset is sqrt(60² − (frame − 60)²) × 5, which traces a
							// semicircle. It is 0 px at frame 0, 300 px left at frame 60, and 0
							// again at frame 120, so the window returns to where it started.
							primaryStage.setX(x - Math.sqrt(Math.pow(60, 2) - Math.pow(frame - 60, 2)) * 5);
							// On the first frame it builds an undecorated, transparent stage
							// showing "MISS", placed 250 px right of and 200 px below the window's
							// origin.
							if(frame == 0){
								Text text = new Text("MISS");
								text.setFont(Font.font(60));
								text.setFill(Color.BLACK);
								text.setStroke(Color.GRAY);
								text.setStrokeWidth(2);
								BorderPane pane = new BorderPane(text);
								pane.setStyle("-fx-background-color: rgba(0,0,0,0);");
								Scene scene2 = new Scene(pane);
								scene2.setFill(Color.TRANSPARENT);
								stage2 = new Stage();
								stage2.initStyle(StageStyle.TRANSPARENT);
								stage2.setScene(scene2);
								stage2.setX(x + 250);
								stage2.setY(y + 200);
							}
							// The text stage is visible from frame 20 to frame 100.
							if(20 == frame)
								stage2.show();
							if(100 == frame){
								stage2.close();
							}
							// At frame 120 the timer stops and handling is reset, so the next
							// close request plays the animation again.
							if(120 <= frame){
								stop();
								handling = false;
							}
							frame++;
						}
					}.start();
				}

			});
			primaryStage.show();
			// Restores implicit exit, which the first-run setup turns off.
			Platform.setImplicitExit(true);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
}
