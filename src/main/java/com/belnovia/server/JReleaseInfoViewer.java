/*
 * Lists a class's release details by reflection: getText gathers the values, then showText writes
 * them to standard output or showInfo shows them in a modal dialog.
 */
package com.belnovia.server;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * Shows the release information of a class like AppReleaseInfo: every public static getter
 * without parameters, as "Name: value" lines, printed as text or in a window.
 */
public class JReleaseInfoViewer {

	private final Class<?> releaseInfo;

	public JReleaseInfoViewer(Class<?> releaseInfo) {
		this.releaseInfo = releaseInfo;
	}

	/**
	 * Prints the release information to standard output.
	 */
	public void showText() throws Exception {
		System.out.print(getText());
	}

	/**
	 * Shows the release information in a dialog window and returns when it is closed.
	 */
	public void showInfo() throws Exception {
		JTextArea area = new JTextArea(getText());
		area.setEditable(false);
		JOptionPane.showMessageDialog(null, area, releaseInfo.getSimpleName(), JOptionPane.INFORMATION_MESSAGE);
	}

	private String getText() throws Exception {
		// getMethods includes inherited public methods, and sorting by name keeps the lines in
		// alphabetical order.
		Method[] methods = releaseInfo.getMethods();
		Arrays.sort(methods, Comparator.comparing(Method::getName));
		StringBuilder sb = new StringBuilder();
		for (Method m : methods) {
			// Only static getters pass, so instance methods such as getClass are left out. A
			// getter named getVersion prints as "Version: " followed by its value, and any
			// exception it throws propagates.
			if (Modifier.isStatic(m.getModifiers()) && m.getName().startsWith("get") && m.getParameterCount() == 0) {
				sb.append(m.getName().substring(3)).append(": ").append(m.invoke(null)).append("\n");
			}
		}
		return sb.toString();
	}
}
