/*
 * Holds fixed groups of int identifiers as public constant arrays, in an abstract class that has
 * only static members and no methods. Each array lists its values in ascending order.
 */
package app.resources.attrs;

public abstract class AttrIds
{
    /**
     * Final fixes only the array reference; writing into an element changes it for every reader of
     * these shared arrays.
     */
    public static final int[] attrIdsCore =
    {
        16843173                                                ,
        16843551                                                ,
        16844359                                                ,
        2130903083                                              ,
        2130903361                                              ,
    };

    /**
     * Eight consecutive values, 2130903305 through 2130903312, with no gaps.
     */
    public static final int[] attrIdsPrimary =
    {
        2130903305                                              ,
        2130903306                                              ,
        2130903307                                              ,
        2130903308                                              ,
        2130903309                                              ,
        2130903310                                              ,
        2130903311                                              ,
        2130903312                                              ,
    };

    /**
     * The longest array here, with ten entries.
     */
    public static final int[] attrIdsSecondary =
    {
        16844082                                                ,
        16844083                                                ,
        16844095                                                ,
        16844143                                                ,
        16844144                                                ,
        2130903303                                              ,
        2130903313                                              ,
        2130903314                                              ,
        2130903315                                              ,
        2130903704                                              ,
    };

    /**
     * Every value here also appears earlier: 2130903311 and 2130903312 in attrIdsPrimary, and
     * 2130903314 in attrIdsSecondary.
     */
    public static final int[] attrIdsTertiary =
    {
        2130903311                                              ,
        2130903312                                              ,
        2130903314                                              ,
    };
}
