/*
 * Colours for drawing templates; as interface fields they are implicitly public, static and final,
 * so implementing classes use them unqualified.
 */
package com.talvitec.model.core2;

import java.awt.Color;

/**
 * Colours of the template drawing.
 */
public interface Constants {
    Color PROCESS_FILL_COL = Color.white;
    /**
     * States, initial states, edges and nails share one dark grey outline.
     */
    Color STATE_OUTLINE_COL = new Color(0x40, 0x40, 0x40);
    Color STATE_FILL_COL = new Color(0xa0, 0xc0, 0xff);
    Color STATE_INIT_OUTLINE_COL = new Color(0x40, 0x40, 0x40);
    Color EDGE_COL = new Color(0x40, 0x40, 0x40);
    Color NAIL_COL = new Color(0x40, 0x40, 0x40);
    Color NAIL_FILL_COL = Color.white;
    Color EMPH_COL = new Color(0xff, 0xa0, 0x40);
    /**
     * Selection colour; area selection uses a darker blue.
     */
    Color SELECT_COL = new Color(0x40, 0x80, 0xff);
    Color AREA_SELECT_COL = new Color(0x40, 0x60, 0xc0);
    Color ERROR_COL = Color.red;
    Color NAME_COL = new Color(0x80, 0x00, 0x80);
    Color INVARIANT_COL = new Color(0x80, 0x40, 0xc0);
    Color SELECT_LABEL_COL = new Color(0xa0, 0xa0, 0x00);
    Color GUARD_COL = new Color(0x00, 0x80, 0x00);
    Color SYNC_COL = new Color(0x00, 0x80, 0xc0);
    Color ASSIGN_COL = new Color(0x00, 0x00, 0xc0);
}
