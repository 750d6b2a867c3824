/*
 * Holds a solution as a trip count, an array of trips and a total cost, and can be copied with its
 * own trip array.
 */
package Ressources;


public class Solution implements Cloneable{
    
    public int nb_tournee;
    public trip [] liste_trip;
    public long cout;

    Solution(){
        nb_tournee=0;
        liste_trip = null;
        cout=0;
    }
    
    
    public Object clone(){
        Solution tmp=null;
        try {
            tmp = (Solution)super.clone();
            tmp.cout=this.cout;
            tmp.nb_tournee=this.nb_tournee;
            // Needs liste_trip non-null; the array copy still shares the same trip objects.
            tmp.liste_trip = this.liste_trip.clone();
        } catch (CloneNotSupportedException ex) {  
        }
        return tmp;
    }
    
}
