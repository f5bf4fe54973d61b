import pribelia.ScoreSubmitter;

public class StringHasher extends ScoreSubmitter {

    // XOR of the characters, each shifted left by its position modulo 23.
    public String computeSignature(String data) {
        int n = data.length();
        int h = 0;
        for (int i = 0; i < n; i++) {
            h ^= data.charAt(i) << (i % 23);
        }
        return String.valueOf(h);
    }
}
