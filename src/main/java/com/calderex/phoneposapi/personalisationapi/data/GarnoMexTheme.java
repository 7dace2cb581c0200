/*
 * Models a Gson-mapped theme whose JSON keys come from @SerializedName; its one "day" entry is a
 * Stylesheet holding a logo flag, a logo string and colour strings, with Lombok-made accessors and
 * "with"-prefixed builders.
 */
package com.calderex.phoneposapi.personalisationapi.data;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(builderClassName = "GarnoMexThemeBuilder", setterPrefix = "with")
@AllArgsConstructor
public class GarnoMexTheme {

    @SerializedName("day")
    public Stylesheet day;

    /**
     * Starts day as an empty Stylesheet, so Gson, which uses this constructor, keeps day non-null
     * when JSON omits it; the builder leaves it null unless set.
     */
    public GarnoMexTheme() {
        day = new Stylesheet();
    }

    @Data
    @Builder(builderClassName = "StylesheetBuilder", setterPrefix = "with")
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Stylesheet {
        @SerializedName("activationLogoEnabled")
        public boolean activationLogoEnabled;

        @SerializedName("logoBase64")
        public String logoBase64;

        @SerializedName("colorAccentAnimation")
        public String colorAccentAnimation;

        @SerializedName("colorButton")
        public String colorButton;

        @SerializedName("colorButtonText")
        public String colorButtonText;

        @SerializedName("colorStatusBar")
        public String colorStatusBar;

        @SerializedName("colorNavigationBar")
        public String colorNavigationBar;

        @SerializedName("colorActionBar")
        public String colorActionBar;
    }
}
