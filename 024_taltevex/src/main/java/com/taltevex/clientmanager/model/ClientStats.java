/*
 * Collects the distinct game/subgame pairs found in one client's reports, ordered by the game's
 * abbreviated title followed by the subgame name. The constructor walks the report iterator once,
 * so reports added later are not reflected. Reports without a game are skipped.
 */
package com.taltevex.clientmanager.model;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class ClientStats {
	private Client _client;
	private TreeSet _games;

	public static class GameStats 
	implements Comparable {
		private Game _game;
		private String _subgame;
		
		/*--  ctor  ----------------------------------------------------------*/
		public GameStats(Game g, String subg)
		{
			// Both parts feed toString, which drives compareTo and equals, so nulls are refused up
			// front.
			if ((g == null) || (subg == null))
				throw new IllegalArgumentException("game/subgame must not be null");
			_game = g; _subgame = subg;
		}
				
		/*--  Accessors  -----------------------------------------------------*/
		public Game game() { return _game; }
		public String subgame() { return _subgame; }

		/*--  Helpers for TreeSet  -------------------------------------------*/
		public String toString()
		{
			return game().getAbbrevTitle() + ": " + _subgame;
		}
		
		public int compareTo(Object o)
		{
			return toString().compareTo(o.toString());
		}
		
		public boolean equals(Object o)
		{
			// Equality agrees with compareTo, so two games sharing an abbreviated title and
			// subgame count as one TreeSet entry.
			return toString().equals(o.toString());
		}
	}
	
	public ClientStats(Client c)
	{
		Iterator ri = c.reportIterator();
		
		_client = c;
		_games = new TreeSet();
		
		while (ri.hasNext())
		{
			Report r = (Report)ri.next();
			
			// Skip reports that have no game.
			if (r.getGame() != null)
			{
				_games.add(new GameStats(r.getGame(), r.getSubgameName()));
			}
		}
	}
	
	public Client getClient()
	{
		return _client;
	}
	
	public SortedSet getGames()
	{
		// Returns the set itself, so changes made by callers show up in this object.
		return _games;
	}
}
