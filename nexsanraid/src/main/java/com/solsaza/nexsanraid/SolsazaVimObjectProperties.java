/*
 * Collects the fields parsed from one object's change set; null means not reported.
 */
package com.solsaza.nexsanraid;

import java.util.List;

public class SolsazaVimObjectProperties
{
   public List<String> keys = null;
   public String name = null;
   public String status = null;
   public Boolean accessible = null;
}
