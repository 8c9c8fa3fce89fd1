package dalvaRex;

/** Reads a sampled signal between its samples, by straight lines from one sample to the next. */
class Interpolator {
	float[] samples;
	int count;

	void setSamples(float[] samples, int count) {
		this.samples = samples;
		this.count = count;
	}

	float valueAt(float x) {
		if (count == 0) return 0f;
		int i = (int) x;
		if (i >= count - 1) return samples[count - 1];
		float t = x - i;
		return (1 - t) * samples[i] + t * samples[i + 1];
	}
}
