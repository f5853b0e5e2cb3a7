/*
 * Holds one named, labelled entry with an id, a rank starting at -1, and five slots: four preset
 * to 9999, the last to Screen.textColor.
 */
package unnamed;

/**
 * 菜单的一行
 */
public final class ScoreRecord {

	public String name;
	public int id;

	public String label;

	public int rank;

	public int[] scores;

	public ScoreRecord(String s1, String s2, int i3) {
		scores = new int[5];
		name = s1;
		label = s2;
		id = i3;
		rank = -1;
		resetScores();
	}

	private void resetScores() {
		for (int i = 0; i < scores.length; i++) {
			scores[i] = 9999;
		}
		scores[4] = Screen.textColor;
	}
}
