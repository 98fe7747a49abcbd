/*
 * Backs a paged picker window that shows the fixed BLOCKID table as icon-and-name cells in a grid
 * and reports which block the user picked. After InitValues hands over the scene and stage,
 * initialize copies the table into base and result and wires the listeners. Typing refilters
 * result through search, resizing recomputes the cell counts in onSizeChanged, and scrolling or
 * the arrow buttons move between pages. Each of these paths ends in graphic, which rebuilds the
 * whole grid for currentPage from result, countx and county. Clicking a cell stores its index into
 * result in selIndex, clicking it again closes the stage, and the caller then reads getResult,
 * hasDamage and hasNBT.
 */
package com.weltemex.ezpatchplus.app;

import com.weltemex.ezpatchplus.ezp.Block;
import com.weltemex.ezpatchplus.ezp.SplitState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class IDSelCon {

    @FXML TextField f_searchInput;
    @FXML GridPane gp_blocks;
    @FXML Label l_page;

    Scene scene;
    Stage stage;

    /**
     * base holds the full table and is not changed after initialize; result is the filtered list
     * that paging, selIndex and the getters all index into.
     */
    List<Block> base;
    List<Block> result;

    /**
     * Columns and rows of the grid, set to at least 1 by onSizeChanged; graphic divides by their
     * product, so they must be set before it runs.
     */
    int countx;
    int county;

    /**
     * currentPage is 1-based and is kept within 1..pageMax by the page buttons and by the clamp in
     * graphic.
     */
    int currentPage = 1;
    int pageMax = 1;
    /**
     * Index into result of the chosen cell, or -1 for none; initialize, search and a window close
     * request reset it, because an index only means something for the current result list.
     */
    int selIndex;

    /**
     * Must run before anything else here, since initialize dereferences scene and stage to attach
     * its listeners.
     */
    void InitValues(Scene scene, Stage stage) {
        this.scene = scene;
        this.stage = stage;

        initialize();
    }

    /**
     * Returns null when nothing is selected, including after the user closes the window from its
     * frame, because the close-request handler clears selIndex.
     */
    String getResult() {
        if (selIndex == -1)
            return null;

        return result.get(selIndex).getID();
    }

    /**
     * Like getResult, this and hasNBT answer false when nothing is selected instead of reading
     * result.
     */
    boolean hasDamage() {
        if (selIndex == -1)
            return false;

        return result.get(selIndex).hasDamage();
    }

    boolean hasNBT() {
        if (selIndex == -1)
            return false;

        return result.get(selIndex).hasNBT();
    }

    /**
     * Each call attaches another set of listeners and handlers to the same controls, so it is
     * meant to run once per controller.
     */
    void initialize() {
        // A fresh ArrayList copy lets result start as the full list without sharing storage with
        // the static array.
        base = new ArrayList<>(Arrays.asList(BLOCKID));
        result = new ArrayList<>(base);

        currentPage = 1;
        selIndex = -1;

        // Filtering is live: every text change reruns search, which also sends the view back to
        // page 1.
        f_searchInput.textProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                search();
            }

        });

        // Both width and height changes go through onSizeChanged, which only redraws when the
        // whole-cell count changes.
        scene.widthProperty().addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                onSizeChanged();
            }

        });

        scene.heightProperty().addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                onSizeChanged();
            }

        });

        gp_blocks.setOnScroll(new EventHandler<ScrollEvent>() {

            @Override
            public void handle(ScrollEvent event) {
                // Scrolling down (negative deltaY) turns to the next page and scrolling up turns
                // to the previous one; a zero delta does nothing.
                if (event.getDeltaY() < 0)
                    buttonRight();
                else if (0 < event.getDeltaY())
                    buttonLeft();
            }

        });

        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {

            @Override
            public void handle(WindowEvent event) {
                // IDSelCon結果取得時クローズ前選択項目無効化の為
                selIndex = -1;
            }

        });
    }

    @FXML
    void search() {
        currentPage = 1;
        selIndex = -1;
        result = new ArrayList<>();

        String q = f_searchInput.getText();

        for (Block block : base) {
            // Case-sensitive substring match on the ID; an empty query matches every block and
            // restores the full list in table order.
            if (block.getID().indexOf(q) != -1) {
                result.add(block);
            }
        }

        graphic();
    }

    @FXML
    void buttonLeft() {
        // At page 1 this returns early, so scrolling up past the start is ignored.
        if (currentPage <= 1)
            return;

        currentPage--;
        graphic();
    }

    @FXML
    void buttonRight() {
        // On the last page this returns early, so scrolling down past the end is ignored.
        if (pageMax <= currentPage)
            return;

        currentPage++;
        graphic();
    }

    @FXML
    void buttonSearch() {
        // Only shows a non-blocking information message; filtering already happens on each
        // keystroke, so this button takes no part in search.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("検索ボタン");
        alert.setHeaderText("情報");
        alert.setContentText("飾りですが何か？");

        alert.show();
    }

    void onSizeChanged() {
        // The number of cells comes from fixed 100px slots, for example a 450x320 grid gives 4x3
        // cells; a side under 100px still holds one.
        int countx = Math.max(1, (int)gp_blocks.getWidth() / 100), county = Math.max(1, (int)gp_blocks.getHeight() / 100);

        // A resize redraws only when the count of whole cells changes, so resizing within the same
        // 100px band leaves the grid untouched.
        if (this.countx == countx & this.county == county)
            return;

        this.countx = countx;
        this.county = county;

        graphic();
    }

    void graphic() {
        // For example, 20 or 24 results with 4x3=12 cells give 2 pages. No results still give 1
        // page.
        pageMax = Math.max(1, (result.size() + countx * county - 1) / (countx * county));
        // Clamps the page down when fewer pages remain: for example, from page 3, filtering to 5
        // results with 12 cells gives pageMax 1 and moves to page 1.
        if (pageMax <= currentPage)
            currentPage = pageMax;

        // Row and column constraints are rebuilt on each call so the grid has exactly county rows
        // and countx columns, each between 50 and 200 px with 100 preferred.
        gp_blocks.getRowConstraints().clear();
        for (int i = 0; i < county; i++)
            gp_blocks.getRowConstraints().add(new RowConstraints(50, 100, 200, Priority.SOMETIMES, VPos.CENTER, false));

        gp_blocks.getColumnConstraints().clear();
        for (int i = 0; i < countx; i++)
            gp_blocks.getColumnConstraints().add(new ColumnConstraints(50, 100, 200, Priority.SOMETIMES, HPos.CENTER, false));

        // All cells are recreated from scratch, which is why a selection change only needs another
        // call to graphic to move the highlight.
        gp_blocks.getChildren().clear();

        // Per-cell size taken from the grid's current size, used as each pane's preferred size and
        // as the wrapping width for the name.
        double w = gp_blocks.getWidth() / countx, h = gp_blocks.getHeight() / county;

        outer:
        for (int y = 0; y < county; y++) {
            for (int x = 0; x < countx; x++) {

                // Maps the cell to its position in result, row by row and offset by whole pages;
                // with 4x3 cells, page 2, x=1, y=2 gives 1+8+12=21.
                int index = x + (y * countx) + ((currentPage - 1) * countx * county);
                // On a partly filled last page, the first index past the end stops both loops and
                // leaves the remaining cells empty.
                if ( result.size() <= index)
                    break outer;

                BorderPane pane = new BorderPane();
                pane.setPrefWidth(w);
                pane.setPrefHeight(h);
                // Highlights the cell whose index matches the stored selection.
                if (index == selIndex)
                    pane.setStyle("-fx-background-color: #c0ffff");
                pane.setOnMouseClicked(new EventHandler<MouseEvent>() {

                    // Each handler keeps the index of its own cell.
                    int id = index;

                    @Override
                    public void handle(MouseEvent event) {
                        // A second click on the already selected cell confirms it and closes the
                        // window; stage.close() does not fire a close request, so selIndex
                        // survives for getResult, and the lines below still run afterwards.
                        if (selIndex == id)
                            stage.close();
                        selIndex = id;

                        graphic();
                    }

                });

                // Icons are shown at a fixed 32x32 whatever the cell size.
                ImageView view = new ImageView();
                view.setFitWidth(32);
                view.setFitHeight(32);
                view.setImage(result.get(index).getResource());

                Text text = new Text(result.get(index).getID());
                text.setTextAlignment(TextAlignment.CENTER);
                text.setWrappingWidth(w);

                pane.setCenter(view);
                pane.setBottom(text);

                gp_blocks.add(pane, x, y);
            }

        }

        // Shows the current page against the page count, for example page 2 of 8.
        l_page.textProperty().set("ページ " + currentPage + " / " + pageMax);

    }

    /**
     * Static table behind base; its order is the display order, since base copies it unchanged and
     * search keeps that order.
     */
    public static final Block[] BLOCKID = {
            new Block("acacia_stairs", true, false, "blocks/planks_acacia", SplitState.Stair),
            new Block("barrier", "items/barrier"),
            new Block("bedrock"),
            new Block("birch_stairs", true, false, "blocks/planks_birch", SplitState.Stair),
            new Block("bone_block", true, false, "blocks/bone_block_side"),
            new Block("bookshelf"),
            new Block("brick_block", "blocks/brick"),
            new Block("brick_stairs", true, false, "blocks/brick", SplitState.Stair),
            new Block("brown_mushroom_block", true, false, "blocks/mushroom_block_skin_brown"),
            new Block("cauldron", "blocks/cauldron_side"),
            new Block("chain_command_block", true, true, "blocks/chain_command_block_back"),
            new Block("clay"),
            new Block("coal_block"),
            new Block("coal_ore"),
            new Block("cobblestone"),
            new Block("command_block", true, true, "blocks/command_block_back"),
            new Block("crafting_table", "blocks/crafting_table_front"),
            new Block("dark_oak_stairs", true, false, "blocks/planks_big_oak", SplitState.Stair),
            new Block("diamond_block"),
            new Block("diamond_ore"),
            new Block("dirt"),
            new Block("double_stone_slab", true, false, "blocks/stone_slab_side"),
            new Block("double_stone_slab2", true, false, "blocks/red_sandstone_normal"),
            new Block("double_wooden_slab", true, false, "blocks/planks_acacia"),
            new Block("emerald_block"),
            new Block("emerald_ore"),
            new Block("enchanting_table", "blocks/enchanting_table_side"),
            new Block("end_bricks"),
            new Block("end_rod", true, false),
            new Block("end_stone"),
            new Block("ender_chest", true, false, "blocks/debug"),
            new Block("glass"),
            new Block("glowstone"),
            new Block("gold_block"),
            new Block("gold_ore"),
            new Block("hardened_clay"),
            new Block("hay_block", true, false, "blocks/hay_block_side"),
            new Block("iron_block"),
            new Block("iron_ore"),
            new Block("jukebox", false, true, "blocks/jukebox_top"),
            new Block("jungle_stairs", true, false, "blocks/planks_jungle", SplitState.Stair),
            new Block("lapis_block"),
            new Block("lapis_ore"),
            new Block("lit_pumpkin", true, false, "blocks/pumpkin_face_on"),
            new Block("log", true, false, "blocks/log_oak"),
            new Block("log2", true, false, "blocks/log_acacia"),
            new Block("magma"),
            new Block("melon_block", "blocks/melon_side"),
            new Block("mossy_cobblestone", "blocks/cobblestone_mossy"),
            new Block("nether_brick"),
            new Block("nether_brick_fence", "blocks/nether_brick", SplitState.Fence),
            new Block("nether_brick_stairs", true, false, "blocks/nether_brick", SplitState.Stair),
            new Block("nether_wart_block"),
            new Block("netherrack"),
            new Block("oak_stairs", true, false, "blocks/planks_oak", SplitState.Stair),
            new Block("obsidian"),
            new Block("packed_ice", "blocks/ice_packed"),
            new Block("planks", true, false, "blocks/planks_oak"),
            new Block("prismarine", true, false, "blocks/prismarine_bricks"),
            new Block("pumpkin", true, false, "blocks/pumpkin_face_off"),
            new Block("purpur_block"),
            new Block("purpur_double_slab", "blocks/purpur_block"),
            new Block("purpur_pillar", true, false),
            new Block("purpur_slab", true, false, "blocks/purpur_block", SplitState.Slab),
            new Block("purpur_stairs", true, false, "blocks/purpur_block", SplitState.Stair),
            new Block("quartz_block", true, false, "blocks/quartz_block_side"),
            new Block("quartz_ore"),
            new Block("quartz_stairs", true, false, "blocks/quartz_block_side", SplitState.Stair),
            new Block("red_mushroom_block", true, false, "blocks/mushroom_block_skin_red"),
            new Block("red_nether_brick"),
            new Block("red_sandstone", true, false, "blocks/red_sandstone_normal"),
            new Block("red_sandstone_stairs", true, false, "blocks/red_sandstone_normal", SplitState.Stair),
            new Block("repeating_command_block", true, true, "blocks/repeating_command_block_back"),
            new Block("sandstone", true, false, "blocks/sandstone_normal"),
            new Block("sandstone_stairs", true, false, "blocks/sandstone_normal", SplitState.Stair),
            new Block("sea_lantern"),
            new Block("skull", true, true, "blocks/debug"),
            new Block("slime"),
            new Block("soul_sand"),
            new Block("sponge", true, false),
            new Block("spruce_stairs", true, false, "blocks/planks_spruce", SplitState.Stair),
            new Block("stained_glass", true, false, "blocks/glass_black"),
            new Block("stained_hardened_clay", true, false, "blocks/hardened_clay_stained_black"),
            new Block("stone"),
            new Block("stone_brick_stairs", true, false, "blocks/stonebrick", SplitState.Stair),
            new Block("stone_slab", true, false, "blocks/stone_slab_side", SplitState.Slab),
            new Block("stone_slab2", true, false, "blocks/red_sandstone_normal", SplitState.Slab),
            new Block("stone_stairs", true, false, "blocks/cobblestone", SplitState.Stair),
            new Block("stonebrick", true, false),
            new Block("structure_block", true, true),
            new Block("structure_void", "items/structure_void"),
            new Block("web"),
            new Block("wooden_slab", true, false, "blocks/planks_oak", SplitState.Slab),
            new Block("wool", true, false, "blocks/wool_colored_white")
    };

}
