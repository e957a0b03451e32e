package unnamed;

/**
 * The interface for game-specific static data.
 */
public interface GameData 
{
/** sine values in 16.16 fixed point, in 15 degree steps */	   
       public static final long[] sineTable = {0, 16973, 32768, 46333, 56754, 63307, 65536, 63307,
	       56754, 46333, 32768, 16973, 0, -16973, -32768, -46333, -56754, -63307, -65536, -63307,
	       -56754, -46333, -32768, -16973, 0, 16973, 32768, 46333, 56754, 63307 };
/** the x and y steps for the four directions */	    
	    public static final int[] dirX = {1, 0, -1, 0};
	    /**
	     * Entries at the same index in dirX and dirY form one step: 0 is +x, 1 is +y, 2 is -x and
	     * 3 is -y.
	     */
	    public static final int[] dirY = {0, 1, 0, -1};
/** the letter spacing added to blinking text, in four steps */  	    
	    public static final int[] blinkSpacing = {1, 0, -1, 0};
/** a value for each of the four directions */ 	    
	    public static final int[] stepPattern = {0, 1, 2, 1};
/** The help text */
		public static final String[] helpSnake = {
			"Guide the snake",
			"using the four",
			"direction keys." };

		public static final String[] helpBite = {
			"Take care not",
			"to bite yourself.",
			"Otherwise the",
			"current round",
			"is lost." };

		public static final String[] helpMode = {
			"You can choose",
			"between Action",
			"and Classic." };

		public static final String[] helpAction = {
			"In Action there",
			"are tasks to be",
			"accomplished." };

		public static final String[] helpDefend = {
			"Press fire to",
			"defend yourself",
			"against the",
			"attackers." };

		public static final String[] helpBonus = {
			"Collect bonus",
			"items to improve",
			"your weapons."	};

		public static final String[] helpEnergy = {
			"Collisions cost",
			"energy. Collect",
			"energy capsules",
			"to have it",
			"recharged." };

		public static final String[] helpTries = {
			"You have three",
			"tries to win",
			"each planet.",
			"If you fail the",
			"game is over." };

		public static final String[] helpClassic = {
			"In Classic you",
			"must catch the",
			"symbols quickly",
			"before the time",
			"runs out." };	

		public static final String[] helpHighscore = {
			"The longer you",
			"stand the better",
			"your highscore",
			"will be." };	
/** the x and y positions and radius of each planet */
		   public static final int[] planetX = {121, 37, 136, 45, 98};
		   /**
		    * planetX, planetY, planetRadius, planetNames and diamondPlanets are parallel. Index i
		    * in every one describes the same planet, so all five must keep the same length.
		    */
		   public static final int[] planetY = {156, 90, 84, 136, 64};
		   public static final int[] planetRadius = {18, 15, 15, 15, 12};
		   /**
		    * A help page's index is its position in this list, so reordering the list renumbers
		    * the pages.
		    */
		   public static final String[][] helpPages = {helpSnake, helpBite, helpMode, helpAction, helpDefend, helpBonus, helpEnergy, 
		   	helpTries, helpClassic, helpHighscore}	;
		   public static final String[] planetNames = {"Alpha", "Beta", "Gamma", "Delta", "Epsilon"};
		   public static final boolean[] diamondPlanets = {false, false, true, false, true};
/** the cluster shots' offsets along the driving direction in 16.16 fixed point */
		   public static final long[] clusterAlong = {0, 0, 131072, 0, 0};
/** the cluster shots' offsets across the driving direction in 16.16 fixed point */
		   public static final long[] clusterAcross = {-131072, 131072, 0, -262144, 262144};
}
