/*
 * Parses a document of <schema> elements into a list and also keeps them in a by-name map, stored
 * in the read context under "map", so later schemas can extend earlier ones. A schema enters the
 * map and the list only after it is fully built, so "extends" can name only schemas that appear
 * earlier in the document.
 */
package com.dorsavia.fmk2.util.cfg.util;

import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.util.ParseUtils;
import com.dorsavia.util.StrictHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XMLSchemasBuilder extends AbstractBuilder<List<Schema>>
{
    public XMLSchemasBuilder()
    {
        setEvaluateVariables(false);
        setIgnoreText(true);
        setStoreObjects(true);
        
        register("schema", new XMLSchemaBuilder()
        {
            @Override
            public SchemaImpl init(IXSReadContext ctx) throws Exception
            {
                SchemaImpl schema = super.init(ctx);
                // The value is split by ParseUtils.splitParams, and each named schema is imported
                // into this one in the listed order.
                String ext=ctx.getAttribute("extends",null);
                if (ext!=null)
                {
                    // The lookup starts at the parent context, where init stored the map.
                    Map<String, Schema> schemas=getAllSchemas(ctx.getParent());
                    for (String name: ParseUtils.splitParams(ext))
                    {
                        schema.importSchema(schemas.get(name));
                    }
                }
                return schema;
            }
        }, (ctx,name,schema)->
        {
            getAllSchemas(ctx).put(schema.getName(),schema);
            get(ctx).add(schema);
        });
    }
    
    /**
     * Walks up from the given context until it reaches one that holds the "map" object.
     */
    static Map<String,Schema> getAllSchemas(IXSReadContext ctx)
    {
        while (!ctx.hasObject("map"))
        {
            ctx=ctx.getParent();
        }
        return (Map<String,Schema>)ctx.getObject("map");
    }

    @Override
    public List<Schema> init(IXSReadContext ctx) throws Exception
    {
        ctx.storeObject("map", new StrictHashMap<>("schema"));
        return new ArrayList<>();
    }
    
}
