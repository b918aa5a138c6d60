package it.velreria.kahuna.util;

public class Semaforo 
{
    
    /**
     * Semaforo 
     */
    private boolean bSemaforo = false;    

    /**
     * Verifica l'abilitazione (colore verde) del semaforo. 
     * Se il semaforo è verde lo chiude e restituisce FALSE, se chiuso
     * restituisce TRUE. 
     */
    public synchronized boolean check()
    {
        // Test-and-set under the lock: only the first caller gets false and turns the light red.
        // Others get true until reset.
        if (bSemaforo == true)
            return true;
        else 
        {
            bSemaforo = true;
            return false;            
        }
    }
    
    public synchronized boolean isRed()
    {
        return bSemaforo;
    }

    public synchronized boolean isGreen()
    {
        return !bSemaforo;
    }

    public synchronized void reset()
    {
        bSemaforo = false;
    }

}
