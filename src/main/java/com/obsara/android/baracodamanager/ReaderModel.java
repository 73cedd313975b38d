package com.obsara.android.baracodamanager;

/**
 * Reader model codes; constants only, and the private constructor prevents creating instances.
 */
public class ReaderModel {

    private ReaderModel()
    {
    }

    /**
     * This value means that the reader model no yet set.
     */
    public static final int NOT_RECOGNIZED      = 0;

    /**
     * PENCIL 2
     */
    public static final int PENCIL2             = 1;

    /**
     * D'FLY
     */
    public static final int DFLY                = 2;

    /**
     * ROADRUNNERS
     */
    public static final int ROADRUNNERS         = 3;

    /**
     * ROADRUNNERS EVOLUTION
     */
    public static final int ROADRUNNERS_EVOLUTION = 4;

    /**
     * TAGRUNNERS E
     */
    public static final int TAGRUNNERS          = 5;

    /**
     * DUALRUNNERS
     */
    public static final int DUALRUNNERS         = 6;

    /**
     * SCANWEAR
     */
    public static final int SCANWEAR            = 7;

    /**
     * TOUGHRUNNERS
     */
    public static final int TOUGHRUNNERS        = 8;

}
