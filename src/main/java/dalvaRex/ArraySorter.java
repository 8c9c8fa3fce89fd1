package dalvaRex;

/** Index sorting for the short eigenvalue lists of the beamformer. */
class ArraySorter {
	/** Fills order with the indices of values, ascending by value; work holds a copy of values. */
	static void sortIndices(double[] values, int[] order, double[] work) {
		int n = values.length;
		for (int i = 0; i < n; i++) {
			work[i] = values[i];
			int j = i;
			while (j > 0 && work[order[j - 1]] > values[i]) {
				order[j] = order[j - 1];
				j--;
			}
			order[j] = i;
		}
	}
}
