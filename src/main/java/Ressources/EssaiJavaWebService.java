package Ressources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

/**
 * SOAP service that runs the external solver on uploaded instances, one process per request, with
 * per-IP rate limits. Runs started by start_grasp are tracked in the static matrix until fetched,
 * stopped or expired. The other operations wait for their process and return its output directly.
 */
@WebService(serviceName = "EssaiJavaWebService")
@Stateless()
public class EssaiJavaWebService {

    @Resource
    WebServiceContext wsContext;
    /**
     * All of this state is static and shared by every bean instance. Code that reads or changes it
     * takes the lock on EssaiJavaWebService.class.
     */
    static int []nb_grasp;
    static String[] ip;
    static int []nb_fichiers;
    /**
     * Directory prefix joined to file names and to the executable names by plain concatenation, so
     * it must end with a path separator.
     */
    static String emplacement;
    static Fichier matrice[][];
    static int NBMAX_CLIENTS,NBMAX_FICHIERS,TPS_VIE_MAX;
    static String []poubelle_uuid;
    static int occupation_poubelle,NBMAX_POUBELLE;
    static long date_du_jour;
    static Map ip_map;
    static int NBMAX_TENTATIVE_JOUR;
    /**
     * Starts at 0, so the first reset_map2 call always clears ip_map2 and opens the first
     * 10-minute window.
     */
    static long date_min;
    static Map ip_map2;
    static int NBMAX_TENTATIVE_MIN;
    static int NB_CORE;
    static int nb_grasp_en_court;
    

    
    static {
        // Parameters are read one per line in a fixed order. A missing file, a short file or a
        // non-numeric line becomes an ExceptionInInitializerError, and the class cannot be used.
        try{
            /**
         * Creation du nom de l'emplacement du fichier de configuration
         */
        File config = new File (System.getProperty("vrp.conf", "C:\\data\\VRP.conf"));
        /**
         * Creation du lecteur de flux
         */
        FileInputStream ips = new FileInputStream(config);
        InputStreamReader ipsr = new InputStreamReader(ips);
        /**
         * Création du lecteur tamponné
         */
        BufferedReader br = new BufferedReader(ipsr);
        /**
         * Lectures des parametres dans l'ordre, un parametre par ligne
         */
        emplacement = br.readLine();
        NBMAX_CLIENTS = Integer.parseInt(br.readLine());
        NBMAX_FICHIERS = Integer.parseInt(br.readLine());
        TPS_VIE_MAX = Integer.parseInt(br.readLine());
        NBMAX_TENTATIVE_JOUR = Integer.parseInt(br.readLine());
        NBMAX_TENTATIVE_MIN = Integer.parseInt(br.readLine());
        
        NBMAX_POUBELLE=30; //c'est la taille de la poubelle
        nb_grasp = new int[NBMAX_CLIENTS];
        ip=new String[NBMAX_CLIENTS];
        // Slots start as " " rather than null so the equals calls in nb_grasp_client and
        // emplacement_client never meet null.
        for (int i=0; i<NBMAX_CLIENTS; i++) {ip[i]=" "; nb_grasp[i]=0;}
        nb_fichiers = new int[NBMAX_CLIENTS];
        matrice = new Fichier[NBMAX_CLIENTS][NBMAX_FICHIERS]; //liste d'ojet fichier
        poubelle_uuid = new String[NBMAX_POUBELLE];
        date_du_jour = (new Date()).getTime();
        occupation_poubelle=0;
        ip_map = new HashMap<String,Integer>();
        ip_map2 = new HashMap<String,Integer>();
        
        NB_CORE = Runtime.getRuntime().availableProcessors();
        
        //fermerture du lecteur tamponné
        br.close();
        ips.close();
        }catch(Exception ex){throw new ExceptionInInitializerError(ex);};
    }
    
    /*
     * Classe representant un fichier instance, sa date de
     * création ,son uuid, un indicateur qui stipule si
     * l'emplacement est occupe et le
     * processus associe
     */
    class Fichier{
        public String uuid;
        public long date;
        public int occupe;
        public Process pro;
    }
    
    
    /*
     * verification du nb de requete par jour
     */
    private int securite1(String ip_client){
        // Returns 1 to accept and 0 to refuse; refused calls are not counted. Only a stored count
        // above NBMAX_TENTATIVE_JOUR refuses, so with a limit of 3 the calls counted 1 to 4 pass
        // and the fifth is refused. Once more than 5000 distinct IPs are stored, every caller is
        // refused until the next reset.
        synchronized (EssaiJavaWebService.class) {
        reset_map1();
        if(ip_map.isEmpty()){
            ip_map.put(ip_client, 1);
            return 1;
        }
        if (ip_map.size()>5000) return 0;
        if(ip_map.containsKey(ip_client)){
            int temp = (Integer)ip_map.get(ip_client);
            if(temp>NBMAX_TENTATIVE_JOUR) return 0;
            ip_map.put(ip_client,++temp);
            return 1;
        }
        else{
            ip_map.put(ip_client,1);
            return 1;
        }
        }
    
        
    }
    /*
     * On réinitialise la hashmap si elle n'a pas etait reset depuis plus de une journée
     */
    private void reset_map1(){
        long dateCourante = (new Date()).getTime();//on charge la date du jour
        // This is a fixed window, not a sliding 24 hours. The map is cleared only once more than
        // one day has passed since the last clear, e.g. after 25 hours.
        float temps=((dateCourante-date_du_jour)/(86400000F));
        if(temps>1){
            date_du_jour=dateCourante;
            ip_map.clear();
        }
    }
    
    
    /*
     * verification du nb de requete par 10mins
     */
    private int securite2(String ip_client){
        // Same scheme as securite1, using NBMAX_TENTATIVE_MIN over a 10-minute window.
        synchronized (EssaiJavaWebService.class) {
        reset_map2();
        if(ip_map2.isEmpty()){
            ip_map2.put(ip_client, 1);
            return 1;
        }
        
        if (ip_map2.size()>5000) return 0;
        if(ip_map2.containsKey(ip_client)){
            int temp = (Integer)ip_map2.get(ip_client);
            if(temp>NBMAX_TENTATIVE_MIN) return 0;
            ip_map2.put(ip_client,++temp);
            return 1;
        }
        else{
            ip_map2.put(ip_client,1);
            return 1;
        }
        }
    
        
    }
    /*
     * On réinitialise la hashmap si elle n'a pas etait reset depuis plus de 10 minutes
     */
    private void reset_map2(){
        long dateCourante = (new Date()).getTime();//on charge la date du jour
        // Minutes since the last clear; the map is cleared once more than 10 have passed.
        float temps=((dateCourante-date_min)/(60000F));
        if(temps>10){
            date_min=dateCourante;
            ip_map2.clear();
        }
    }
    
    
    /*
     * suppression d'un fichier et de son uuid dans la matrice 
     * (en fonction de son emplacement), ajout de son uuid dans la poubelle
     * et arret du processus associe
     */
    private void suppressionFichier(int emplacement_client, int emplacement_fichier){
        // Caller holds the class lock, and pro must already have been set by start_grasp. This
        // frees the entry and puts its uuid in the trash, so check answers -7 while the uuid stays
        // among the last NBMAX_POUBELLE removals.
        nb_grasp[emplacement_client]--;
        matrice[emplacement_client][emplacement_fichier].occupe = 0;
        /*
         * poubelle des uuid supprimes, une fois pleine le plus recent est mis en tete
         */
        if (occupation_poubelle<NBMAX_POUBELLE){
            poubelle_uuid[occupation_poubelle]=matrice[emplacement_client][emplacement_fichier].uuid;
        }
        else{
            // When full, entries shift down one place and the oldest, at the last index, is
            // dropped. occupation_poubelle keeps growing past NBMAX_POUBELLE, which only affects
            // the comparison above.
            for(int i=NBMAX_POUBELLE-1;i>0;i--) poubelle_uuid[i]=poubelle_uuid[i-1];
            poubelle_uuid[0]=matrice[emplacement_client][emplacement_fichier].uuid;
        }
        occupation_poubelle++;
        
        String uuid = matrice[emplacement_client][emplacement_fichier].uuid;
        File f = new File(emplacement+uuid+".res");
        f.delete();
        f = new File(emplacement+uuid+".inst");
        f.delete();
        matrice[emplacement_client][emplacement_fichier].pro.destroy();  
    }
    
    /*
     * Nettoyage des fichiers occupes plus vieux que TPS_VIE_MAX minutes
     */
    private void nettoyer_matrice(){
        // Caller holds the class lock. Removes occupied entries older than TPS_VIE_MAX minutes;
        // free entries keep their old date and are skipped.
        for(int i=0;i<NBMAX_CLIENTS;i++){
            for(int j=0;j<NBMAX_FICHIERS;j++){
                if(matrice[i][j]!=null){
                    long dateCourante = (new Date()).getTime();//on charge la date du jour
                    float temps=((dateCourante-matrice[i][j].date)/(60000F));
                    if((temps)>TPS_VIE_MAX && matrice[i][j].occupe==1){
                        suppressionFichier(i,j);
                    }
                }
            }
        }
    }
    
    
    /*
     * Recherche du nombre de grasp d'un client
     */
    private int nb_grasp_client(String ip_client){
        for(int i=0;i<NBMAX_CLIENTS;i++){
            // Returns the count of the first slot holding this IP, which may be 0 if that slot was
            // freed. The caller then treats the IP as a new client.
            if(ip[i].equals(ip_client)) return nb_grasp[i];
        }
        return 0;
    }
    
    /*
     * recupere la position d'un client dans notre structure de donnee
     * en fonction de son ip
     */
    private int emplacement_client(String ip_client){
        for(int i=0;i<NBMAX_CLIENTS;i++){
            // Slots whose count fell to 0 keep their IP but are not matched here, so they can be
            // given to another client.
            if(ip[i].equals(ip_client) && nb_grasp[i]!=0) return i;
        }
        return -1;
    }
    
    
    /*
     * recupere un emplacement libre dans notre structure de donnee
     * pour un client donné
     */
    private int emplacement_fichier_dispo(int emplacement_client){
        int i=0;
        // A null entry or one with occupe 0 is free. Returns -1 when all NBMAX_FICHIERS entries
        // are occupied.
        while(i<NBMAX_FICHIERS && 
                matrice[emplacement_client][i]!=null && 
                        matrice[emplacement_client][i].occupe!=0) i++;
        if(i!=NBMAX_FICHIERS) return i;
        return -1;
    }
    
    /*
     * recupere un emplacement libre dans notre structure de donnee
     * pour un nouveau client
     */
    private int emplacement_client_dispo(){
        // A slot is free when its count is 0, whatever IP it still holds.
        int i=0;
        while(i<NBMAX_CLIENTS && nb_grasp[i]!=0) i++;
        if(i!=NBMAX_CLIENTS) return i;
        return -1;
    }
    
    /*
     * ajout d'un fichier
     */
    private void ajouter_fichier(int emplacement_client,int emplacement_fichier,String ip_client, String uuid){     
            // Overwrites the slot's IP and reuses any existing Fichier. pro still refers to the
            // previous process until start_grasp stores the new one.
            ip[emplacement_client]=ip_client;
            nb_grasp[emplacement_client]++;
            long dateCourante = (new Date()).getTime();//on charge la date du jour
            if(matrice[emplacement_client][emplacement_fichier] == null) matrice[emplacement_client][emplacement_fichier] = new 
                    EssaiJavaWebService.Fichier();
            matrice[emplacement_client][emplacement_fichier].date = dateCourante;
            matrice[emplacement_client][emplacement_fichier].occupe = 1;
            matrice[emplacement_client][emplacement_fichier].uuid = uuid;            
    }
    
    /*
     * Start_grasp, recoit un fichier .inst,une largeur, une profondeur
     * le programme vérifie que l'ip en question n'a pas depasse ses taux
     * d'appels si il n'a pas depasse alors on traite le fichier et on
     * retourne son uuid, sinon code d'erreur et on retourne "erreur"
     */
    @WebMethod(operationName = "start_grasp")
    public String start_grasp(@WebParam(name = "file") byte []file,
            @WebParam(name = "largeur_grasp") int l,
            @WebParam(name = "profondeur_grasp") int p,
            @WebParam(name = "error", mode  = WebParam.Mode.INOUT) Holder<Integer> error// <!-- contient le code d'erreur -->
            ) throws IOException, InterruptedException{
        // Codes, as spelled out by expliciter_erreur: -3 no file, 0 accepted, -4/-5 rate limits,
        // -1 no free client slot, -2 client already has NBMAX_FICHIERS runs. Each later failed
        // check overwrites the earlier code, so the caller sees only the last one.
        error.value = -3;
        String uuid = null;
        int emplacementDispoClient = 0;
        int emplacementDispoFichier = 0;
        // les tableaux et maps statiques sont partages par toutes les requetes : une seule a la fois les lit ou les modifie
        synchronized (EssaiJavaWebService.class) {
        if (file != null){
            error.value = 0;
            /**
            * Recuperation de l'adresse ip
            */
            MessageContext mc = wsContext.getMessageContext();
            HttpServletRequest req = (HttpServletRequest) mc.get(MessageContext.SERVLET_REQUEST);
            String ip_client = req.getRemoteAddr();

            /**
            * nettoyage de la matrice, suppression de tout les grasps trop vieux
            */
            uuid = UUID.randomUUID().toString();
            nettoyer_matrice();


            /*
            * securite pour les requetes par jour et par 10 mins
            */
             if(securite1(ip_client) != 1) error.value = -4;
             // Both limits are always charged. securite2 counts this call even when securite1
             // refused it, and -5 then replaces -4.
             if(securite2(ip_client) != 1) error.value = -5;
            
            
            /*
            * Verification du nombre de grasp en cours pour ce client
            */
            int nb_grasp = nb_grasp_client(ip_client);

            if(nb_grasp == 0){
                /*
                * recherche d'un emplacement pour le nouveau client de même que son nouveau fichier dans la matrice
                */
                emplacementDispoClient = emplacement_client_dispo();
                if(emplacementDispoClient == -1) error.value = -1; //si on ne trouve pas d'emplacement
                else{
                    emplacementDispoFichier = emplacement_fichier_dispo(emplacementDispoClient);
                    // The entry is written only when every earlier check left the code at 0. A
                    // refused request still looks up slots but changes nothing.
                    if(error.value == 0) ajouter_fichier(emplacementDispoClient,emplacementDispoFichier,ip_client, uuid);
                }
            }
            else if(nb_grasp<NBMAX_FICHIERS){
                /*
                * recherche d'un emplacement pour le nouveau fichier dans la matrice
                */
                emplacementDispoClient = emplacement_client(ip_client);
                emplacementDispoFichier = emplacement_fichier_dispo(emplacementDispoClient);
                if(error.value == 0) ajouter_fichier(emplacementDispoClient,emplacementDispoFichier,ip_client, uuid);
            }else{
               error.value = -2;  
            }
        }
        // Only 0 passes here. The file is written and the process started while the class lock is
        // still held, so other calls wait for this I/O.
        if (error.value>= 0){
            /*
             * ecriture du fichier recu
             */
            File file_instance = new File(emplacement+uuid+".inst");
            FileOutputStream fileStream2 = new FileOutputStream(file_instance,false);
            fileStream2.write(file);
            fileStream2.close();

            
            // Width and depth are appended on a new line after the uploaded content, e.g. " 5 20"
            // for l=5, p=20.
            FileWriter fStream= new FileWriter(emplacement+uuid+".inst",true);
            fStream.append(System.getProperty("line.separator"));
            fStream.append(" "+l+" "+p);
                fStream.close();


            /*
            * on lance le grasp, son exe doit etre dans l'emplacement configure
            */

            Process pro = Runtime.getRuntime().exec(emplacement + "p.exe "+emplacement+uuid);

            // The process is kept with its entry so suppressionFichier can destroy it on expiry,
            // stop or fetch. The solver is given the path without extension.
            matrice[emplacementDispoClient][emplacementDispoFichier].pro = pro;
            return uuid;
        }
        }
        // Reached with a negative code in error and no file written.
        return "erreur";
    }
    
    @WebMethod(operationName = "check")
    public int check(@WebParam(name = "uuid") String uuid
                ) throws IOException, InterruptedException {
        synchronized (EssaiJavaWebService.class) {
        // The result file is checked first, so a finished run reports 1 even while its entry is
        // still occupied. Codes: 1 done, -6 running, -7 recently removed, -8 unknown or removed
        // before the last NBMAX_POUBELLE removals.
        File f = new File(emplacement+uuid+".res");
        if(f.exists() && !f.isDirectory()) { 
            /*
             * le fichier existe
             */
            return 1;
        }
        for(int i=0;i<NBMAX_CLIENTS;i++){
            for(int j=0;j<NBMAX_FICHIERS;j++){
                if(matrice[i][j]!=null && uuid.equals(matrice[i][j].uuid)){
                    if(matrice[i][j].occupe==1){
                        return -6;
                    }
                }
            }
        }
        for (int i=0;i<NBMAX_POUBELLE;i++){
            if(poubelle_uuid[i]!=null && poubelle_uuid[i].equals(uuid))return -7;
        }
        /*
         * le fichier n'existe pas
         */
        return -8;
        }
    }
    
    @WebMethod(operationName = "resultat")
    public byte[] resultat(@WebParam(name = "uuid") String uuid
                ) throws IOException, InterruptedException {
        synchronized (EssaiJavaWebService.class) {
        FileInputStream ips=null;
        // Reads the whole result into memory, then frees the entry and deletes both files. A
        // second call for the same uuid returns null, and check reports -7 while the uuid is in
        // the trash.
        File f = new File(emplacement+uuid+".res");
        if(f.exists() && !f.isDirectory()){
            ips = new FileInputStream(emplacement+f.getName());
            byte in[] = new byte[ips.available()];
            ips.read(in);
            ips.close();
            for(int i=0;i<NBMAX_CLIENTS;i++){
                for(int j=0;j<NBMAX_FICHIERS;j++){
                    if(matrice[i][j]!=null && matrice[i][j].uuid.equals(uuid)){
                        suppressionFichier(i,j);
                    }
                }
            }
            return in;
        }
        else return null;
        }

    }
    
    @WebMethod(operationName = "expliciter_erreur")
    public String expliciter_erreur(@WebParam(name = "erreur") int erreur
                ) throws IOException, InterruptedException {
        // -1 to -5 come from start_grasp's error holder and -6 to -8 from check; any other value
        // gives "erreur inconnue".
        if(erreur==0) return "pas d'erreur";
        else if(erreur==-1) return "Le serveur est surcharg\u00e9, veuillez r\u00e9\u00e9ssayer plus tard";
        else if(erreur==-2) return "Trop de demandes de votre part, veuillez patientez";
        else if(erreur==-3) return "Fichier vide";
        else if(erreur==-4) return "Vous avez d\u00e9pass\u00e9 votre quota de requ\u00eate pour la journ\u00e9e.";
        else if(erreur==-5) return "Vous avez d\u00e9pass\u00e9 votre quota de requ\u00eate pour 10 mins";
        else if(erreur==-6) return "Grasp en cours d'\u00e9x\u00e9cution";
        else if(erreur==-7) return "Votre resultat a \u00e9t\u00e9 supprim\u00e9.";
        else if(erreur==-8) return "Fichier introuvable, v\u00e9rifiez votre uuid";
        return "erreur inconnue";
    }
    
    @WebMethod(operationName = "stop_grasp")
    public int stop_grasp(@WebParam(name = "uuid") String uuid
                ) throws IOException, InterruptedException {
        synchronized (EssaiJavaWebService.class) {
        // Returns 1 only for a run still occupied; returns 0 if the uuid is unknown, already
        // fetched or expired.
        for(int i=0;i<NBMAX_CLIENTS;i++){
            for(int j=0;j<NBMAX_FICHIERS;j++){
                if(matrice[i][j]!=null && matrice[i][j].uuid.equals(uuid) && matrice[i][j].occupe==1){
                    suppressionFichier(i,j);
                    return 1;
                }
            }
        }
       return 0; 
        }
    }
    
    
    
    /**
     * Synchronous: writes the inputs under a fresh uuid, runs p2.exe in mode 3, waits for it and
     * returns the .out content. It uses no matrix slot, so the per-client run limit does not
     * apply, and it holds the class lock only inside the rate checks. A refused call returns null,
     * and the || skips securite2 once the daily limit refuses.
     */
    @WebMethod(operationName = "recherche_locale")
    public byte[] recherche_locale(@WebParam(name = "file") byte []file,
            @WebParam(name = "tg") byte []file_tg
            ) throws IOException, InterruptedException {
        
        
        /**
        * Recuperation de l'adresse ip
        */
        MessageContext mc = wsContext.getMessageContext();
        HttpServletRequest req = (HttpServletRequest) mc.get(MessageContext.SERVLET_REQUEST);
        String ip_client = req.getRemoteAddr();
        
        
        /**
         * securite pour les requetes par jour et par 10 mins
         */
        
        if(securite1(ip_client)!=1 || securite2(ip_client)!=1 ) return null;
        
        String uuid = UUID.randomUUID().toString();
        /*
        * copie du .inst recu
        */
        File file_instance = new File(emplacement+uuid+".inst");
        FileOutputStream fileStream2 = new FileOutputStream(file_instance,false);
        fileStream2.write(file);
        fileStream2.close();
        
        FileWriter fStream= new FileWriter(emplacement+uuid+".inst",true);
        fStream.append(System.getProperty("line.separator"));
        
            // Fixed width and depth of 10, in the same layout start_grasp writes.
            fStream.append(" 10 10");
        
            fStream.close();
         /*
        * copie du .in recu
        */
        File file_instancebis = new File(emplacement+uuid+".in");
        FileOutputStream fileStream2bis = new FileOutputStream(file_instancebis,false);
        fileStream2bis.write(file_tg);
        fileStream2bis.close();
       
        
        /*
        * start rech locale
        */
        Process pro = Runtime.getRuntime().exec(emplacement + "p2.exe "+emplacement+uuid+" "+"3");
        
        
        
        /*
         * recuperation du resultat
        */
        pro.waitFor();
        // Read after waitFor, so the process has exited. All files sharing the uuid are removed
        // afterwards.
        File f = new File(emplacement+uuid+".out");
        FileInputStream ips=null;
        ips = new FileInputStream(emplacement+f.getName());
        byte in[] = new byte[ips.available()];
        ips.read(in);
        ips.close();
        
        f = new File(emplacement+uuid+".in");
        f.delete();
        f = new File(emplacement+uuid+".inst");
        f.delete();
        f = new File(emplacement+uuid+".out");
        f.delete();
        f = new File(emplacement+uuid+".res");
        f.delete();
        
        return in;
    }
    
    
    
    
    
    
    /**
     * Same pattern as recherche_locale, with mode 1 and a single input. The result comes from
     * .res, not .out.
     */
    @WebMethod(operationName = "tour_geant")
    public byte[] tour_geant(@WebParam(name = "file") byte []file
            ) throws IOException, InterruptedException {
        
        
        /**
        * Recuperation de l'adresse ip
        */
        MessageContext mc = wsContext.getMessageContext();
        HttpServletRequest req = (HttpServletRequest) mc.get(MessageContext.SERVLET_REQUEST);
        String ip_client = req.getRemoteAddr();
        
        
        /**
         * securite pour les requetes par jour et par 10 mins
         */
        
        if(securite1(ip_client)!=1 || securite2(ip_client)!=1 ) return null;
        
        String uuid = UUID.randomUUID().toString();
         /*
         * ecriture du fichier recu
         */
        File file_instance = new File(emplacement+uuid+".inst");
        FileOutputStream fileStream2 = new FileOutputStream(file_instance,false);
        fileStream2.write(file);
        fileStream2.close();
        
        FileWriter fStream= new FileWriter(emplacement+uuid+".inst",true);
        fStream.append(System.getProperty("line.separator"));
        
            fStream.append(" 10 10");
        
            fStream.close();
       
        
        /*
        * start tour geant
        */
        Process pro = Runtime.getRuntime().exec(emplacement + "p2.exe "+emplacement+uuid+" "+"1");
        
        
        
        /*
         * recuperation du resultat
        */
        pro.waitFor();
        File f = new File(emplacement+uuid+".res");
        FileInputStream ips=null;
        ips = new FileInputStream(emplacement+f.getName());
        byte in[] = new byte[ips.available()];
        ips.read(in);
        ips.close();
        
        f = new File(emplacement+uuid+".res");
        f.delete();
        f = new File(emplacement+uuid+".inst");
        f.delete();
        
        return in;
    }
    
    
    /**
     * Same pattern as recherche_locale, with mode 2. The second input is written as .tg instead of
     * .in.
     */
    @WebMethod(operationName = "split")
    public byte[] split(@WebParam(name = "file") byte []file,
            @WebParam(name = "tg") byte []file_tg
            ) throws IOException, InterruptedException {
        
        
        /**
        * Recuperation de l'adresse ip
        */
        MessageContext mc = wsContext.getMessageContext();
        HttpServletRequest req = (HttpServletRequest) mc.get(MessageContext.SERVLET_REQUEST);
        String ip_client = req.getRemoteAddr();
        
        
        /**
         * securite pour les requetes par jour et par 10 mins
         */
        
        if(securite1(ip_client)!=1 || securite2(ip_client)!=1 ) return null;
        
        String uuid = UUID.randomUUID().toString();
                /*
         * copie du .inst recu
         */
        File file_instance = new File(emplacement+uuid+".inst");
        FileOutputStream fileStream2 = new FileOutputStream(file_instance,false);
        fileStream2.write(file);
        fileStream2.close();
        
        FileWriter fStream= new FileWriter(emplacement+uuid+".inst",true);
        fStream.append(System.getProperty("line.separator"));
        
            fStream.append(" 10 10");
        
            fStream.close();
        /*
        * copie du .tg recu
        */
        File file_instancebis = new File(emplacement+uuid+".tg");
        FileOutputStream fileStream2bis = new FileOutputStream(file_instancebis,false);
        fileStream2bis.write(file_tg);
        fileStream2bis.close();
       
        
        /*
        * start split
        */
        Process pro = Runtime.getRuntime().exec(emplacement + "p2.exe "+emplacement+uuid+" "+"2");
        
        
        
        /*
         * recuperation du resultat
        */
        pro.waitFor();
        File f = new File(emplacement+uuid+".out");
        FileInputStream ips=null;
        ips = new FileInputStream(emplacement+f.getName());
        byte in[] = new byte[ips.available()];
        ips.read(in);
        ips.close();
        
        f = new File(emplacement+uuid+".tg");
        f.delete();
        f = new File(emplacement+uuid+".inst");
        f.delete();
        f = new File(emplacement+uuid+".out");
        f.delete();
        f = new File(emplacement+uuid+".res");
        f.delete();
        
        return in;
    }
       
    

}
