package com.ixnorel.bm4.sniffer.fx;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Start of the JavaFX sniffer: a window holding {@link PnlSnifferFx}. Closing the window ends the
 * program, as the Swing sniffer's frame does.
 */
public class SnifferFx {

	public static void main(String[] args) {
		Platform.startup(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new PnlSnifferFx(), 1000, 800));
			stage.setOnHidden(e -> System.exit(0));
			stage.show();
		});
	}
}
