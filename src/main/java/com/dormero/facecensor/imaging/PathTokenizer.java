package com.dormero.facecensor.imaging;

/**
 * Reads the numbers of SVG path data. position is the index of the next character to read.
 */
class PathTokenizer {
    private final String data;
    int position = 0;

    PathTokenizer(String data) {
        this.data = data;
    }

    void advance() {
        position++;
    }

    /**
     * Skips white space and commas.
     */
    void skipSeparators() {
        while (position < data.length()) {
            char c = data.charAt(position);
            if (!Character.isWhitespace(c) && c != ',')
                break;
            position++;
        }
    }

    /**
     * Reads the next number and the separators after it. A sign, or a second decimal point,
     * starts a new number, as in "10-5" or "0.5.5".
     */
    float nextFloat() {
        skipSeparators();
        int start = position;
        boolean dot = false;
        boolean exponent = false;
        while (position < data.length()) {
            char c = data.charAt(position);
            boolean signAllowed = position == start
                    || (exponent && (data.charAt(position - 1) == 'e' || data.charAt(position - 1) == 'E'));
            if ((c == '-' || c == '+') && signAllowed) {
                position++;
            } else if (Character.isDigit(c)) {
                position++;
            } else if (c == '.' && !dot && !exponent) {
                dot = true;
                position++;
            } else if ((c == 'e' || c == 'E') && !exponent && position > start) {
                exponent = true;
                position++;
            } else {
                break;
            }
        }
        float value = Float.parseFloat(data.substring(start, position));
        skipSeparators();
        return value;
    }
}
