/*
 * Holds fixed groups of int identifiers as public constant arrays, in an abstract class with only
 * static members. Each array is in ascending order, and final protects only the references, not
 * the elements.
 */
package app.resources.styles;

public abstract class StyleAttrIds
{
    public static final int[] attrIdsSingle =
    {
        2130903360                                              ,
    };
    /**
     * Starts with two consecutive values, 2130903337 and 2130903338.
     */
    public static final int[] attrIdsQuad =
    {
        2130903337                                              ,
        2130903338                                              ,
        2130903364                                              ,
        2130903367                                              ,
    };
    /**
     * 2130903336 and 2130903362 also appear in attrIdsQuadAlt and attrIdsQuadB.
     */
    public static final int[] attrIdsQuint =
    {
        2130903336                                              ,
        2130903352                                              ,
        2130903362                                              ,
        2130903458                                              ,
        2130903461                                              ,
    };
    public static final int[] attrIdsQuadAlt =
    {
        2130903336                                              ,
        2130903362                                              ,
        2130903549                                              ,
        2130903570                                              ,
    };
    public static final int[] attrIdsSingleAlt =
    {
        2130903631                                              ,
    };
    /**
     * Shares its first three values with attrIdsQuadAlt; only the last differs, 2130903601 instead
     * of 2130903570.
     */
    public static final int[] attrIdsQuadB =
    {
        2130903336                                              ,
        2130903362                                              ,
        2130903549                                              ,
        2130903601                                              ,
    };
}
