/*
 * Gson target for a reply that maps extension strings to integer hint values. getHints turns that
 * map into a fresh list of ExtHint pairs on each call, while getHintsMap returns the map itself.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HintsResponse extends PwResponse {

    @SerializedName("hints")
    private Map<String, Integer> hints;

    /**
     * Builds a new list on every call, one ExtHint per entry in the map's iteration order. A
     * missing hints key leaves the map null, which makes entrySet throw, and a null value fails
     * when it is unboxed to int.
     */
    public List<ExtHint> getHints() {
        List<ExtHint> extHints = new ArrayList<>();
        Set<Map.Entry<String, Integer>> entrySet = hints.entrySet();

        for(Map.Entry<String, Integer> entry : entrySet) {
            String extension = entry.getKey();
            int hint = entry.getValue();
            extHints.add(new ExtHint(extension, hint));
        }
        return extHints;
    }

    public void setHints(Map<String, Integer> hints) {
        this.hints = hints;
    }

    public Map<String, Integer> getHintsMap() {
        return hints;
    }

    /**
     * Plain pair of an extension string and its hint value, created by getHints.
     */
    public static class ExtHint {
        private String extension;
        private int hint;

        public ExtHint(String ext, int hint) {
            this.extension = ext;
            this.hint = hint;
        }

        public String getExtension() {
            return extension;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }

        public int getHint() {
            return hint;
        }

        public void setHint(int hint) {
            this.hint = hint;
        }
    }
}
