package com.ixnorel.common.lib.intruments;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

/** The colour sections of JBarChart's demo: the section of a value, and the bands behind the bars. */
class JBarChartTest {

	@Test
	void aValueTakesTheFirstSectionWhoseStopExceedsItAndTheBandsShowThem() {
		JBarChart chart = new JBarChart();
		assertEquals(Color.BLUE, chart.getColorFromSection(3, Color.BLUE)); // no sections
		chart.setSections(new ColorSection[] { new ColorSection(Double.NEGATIVE_INFINITY, -10, Color.RED),
				new ColorSection(-10, 0.0, Color.YELLOW), new ColorSection(0, 5, Color.GREEN),
				new ColorSection(5, 8, Color.YELLOW), new ColorSection(8, Double.POSITIVE_INFINITY, Color.RED) });
		assertEquals(Color.RED, chart.getColorFromSection(-15, Color.BLUE));
		assertEquals(Color.YELLOW, chart.getColorFromSection(-10, Color.BLUE)); // a stop opens the next section
		assertEquals(Color.GREEN, chart.getColorFromSection(0, Color.BLUE));
		assertEquals(Color.RED, chart.getColorFromSection(1e9, Color.BLUE));

		CopyOnWriteArrayList<JBarChart.ChartBar> bars = new CopyOnWriteArrayList<>();
		for (int i = 0; i < 32; i++) {
			bars.add(new JBarChart.ChartBar("Value = " + (-20 + i), -20 + i, null));
		}
		chart.setBars(bars);
		chart.setSize(400, 400);
		BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		chart.paint(image.getGraphics());
		int x = JChart.BORDER_LEFT + 2; // left of the first bar
		for (double value : new double[] { -15.5, -5.5, 2.5, 6, 10.5 }) { // between grid lines
			Color band = new Color(image.getRGB(x, chart.getYpos(value)));
			Color section = chart.getColorFromSection(value, null); // painted at alpha 0x20 over black
			assertTrue(Math.abs(band.getRed() - section.getRed() / 8) + Math.abs(band.getGreen() - section.getGreen() / 8)
					+ Math.abs(band.getBlue() - section.getBlue() / 8) <= 3, value + ": " + band + " for " + section);
		}
	}
}
