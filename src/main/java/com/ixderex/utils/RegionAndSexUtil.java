package com.ixderex.utils;

import com.ixderex.music.model.Region;
import com.ixderex.music.model.Sex;

/**
 * Converts between the catalogue's region and gender values (the names of the Region and Sex
 * enums) and the SDK's area and sex codes (ArtistManager.AREA_TYPE_* "1".."5", SEX_TYPE_*
 * "1".."4") and labels.
 */
public class RegionAndSexUtil {

    private static final String[] AREA_LABELS = {"中国大陆", "港台", "欧美", "日韩", "其他"};

    /** Regions of each area code, in code order. */
    private static final Region[][] AREA_REGIONS = {
            {Region.INT, Region.MAN},
            {Region.HK, Region.TW},
            {Region.US},
            {Region.JP, Region.KR},
            {Region.SG, Region.MY, Region.GROUP, Region.OTHER}};

    private static final String[] COUNTRY_LABELS = {"内地", "华语", "台湾", "香港", "欧美", "其它", "韩国",
            "日本", "新加坡", "马来西亚", "组合"};

    /**
     * 地区: the area label of a region value, e.g. "HK" gives "港台"; unknown values give "其他".
     */
    public static String getRegionType(String region) {
        Region value = toRegion(region);
        for (int i = 0; i < AREA_REGIONS.length; i++) {
            for (Region r : AREA_REGIONS[i]) {
                if (r == value) {
                    return AREA_LABELS[i];
                }
            }
        }
        return AREA_LABELS[AREA_LABELS.length - 1];
    }

    /**
     * 国家: the label of a region value, e.g. "JP" gives "日本"; unknown values give "其它".
     */
    public static String getCountry(String region) {
        return COUNTRY_LABELS[toRegion(region).ordinal()];
    }

    /**
     * The gender value of a SEX_TYPE_* code: "1" MALE, "2" FEMALE, "3" GROUP; any other code
     * (其他) gives "".
     */
    public static String getSex(String sexType) {
        int index = indexOf(sexType);
        return index >= 0 && index < Sex.values().length ? Sex.values()[index].name() : "";
    }

    /**
     * The region value for AREA_TYPE_* codes: the regions of every code, comma separated, e.g.
     * ("2", "4") gives "HK,TW,JP,KR". Unknown codes are skipped.
     */
    public static String getArea(String... areaTypes) {
        StringBuilder sb = new StringBuilder();
        for (String type : areaTypes) {
            int index = indexOf(type);
            if (index < 0 || index >= AREA_REGIONS.length) {
                continue;
            }
            for (Region r : AREA_REGIONS[index]) {
                sb.append(sb.length() > 0 ? "," : "").append(r.name());
            }
        }
        return sb.toString();
    }

    /**
     * Index of a 1-based code, e.g. "2" gives 1; -1 when code is no number.
     */
    private static int indexOf(String code) {
        try {
            return Integer.parseInt(code) - 1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Region toRegion(String region) {
        try {
            return Region.valueOf(region);
        } catch (RuntimeException e) {
            return Region.OTHER;
        }
    }
}
