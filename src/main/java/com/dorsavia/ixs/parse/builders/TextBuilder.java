/*
 * Builds a String value for an element by returning the text that getText collects from the read
 * context.
 */
package com.dorsavia.ixs.parse.builders;

import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;

public class TextBuilder extends AbstractBuilder<String> {

    @Override
    public String getInstance(IXSReadContext context) throws Exception {
        return getText(context);
    }
}
