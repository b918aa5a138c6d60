/*
 * Keeps mandatory property names and, on each check of a Properties object, records a message for
 * every name that object reports as null, setting a flag that checked() returns; list prints the
 * messages from the latest check.
 */
package it.velreria.kahuna.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PropertiesCheck
{
    private List<String> checklist;
    private List<String> errorlist;
    private boolean error;

    public PropertiesCheck()
    {
        checklist = new ArrayList<String>();
        errorlist = new ArrayList<String>();
        // Starts in error, so checked() is false until a check finds no missing names.
        error = true;
    }

    public void add(String campo) 
    {
        // Null names are skipped; duplicates are kept and each yields its own message.
        if (campo == null) return;
        checklist.add(campo);
    }

    public List<String> getChecklist()
    {
        // Returns the live list, so changes by the caller alter later checks.
        return checklist;
    }

    public int size()
    {
        return checklist.size();
    }

    protected boolean check(Properties prop)
    {
        // Each check starts from an empty list, so a reload reports only what is missing now.
        errorlist.clear();
        for (int i = 0; i < checklist.size(); i++) 
        {
            String campo = checklist.get(i);
            if (prop.isNull(campo))
            { 
                errorlist.add("Mandatory parameter absent: " + campo);
            }
        }

        error = (errorlist.size() > 0);

        return !error;
    }

    public boolean checked()
    {
        return !error;   
    }

    public void list(PrintStream out)
    {
        Iterator<String> i = errorlist.iterator();
        while (i.hasNext())
        {
            out.println("- " + i.next());
        }        
    }
    
    public void list(PrintWriter out)
    {
        Iterator<String> i = errorlist.iterator();
        while (i.hasNext())
        {
            out.println("- " + i.next());
        }        
    }

}
