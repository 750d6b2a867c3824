package Ressources;

/**
 * One tour of a Solution, as held in Solution.liste_trip.
 */
public class trip{
    public int nb_client;
    public long cout;
    public int [] liste_client;//clients de la tournee
}
