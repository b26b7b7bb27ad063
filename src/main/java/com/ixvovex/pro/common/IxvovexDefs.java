package com.ixvovex.pro.common;

public abstract class IxvovexDefs 
{
  // Identifier types in Ixvovex model
  public enum IdentifierType 
  {
    /**
     * Ids are not contiguous: they group by kind in tens (sets 1-21, parameters 30s, suffixes
     * 50s), so never derive them from ordinal().
     */
    None (0),                 
    SimpleSetRoot (1),        
    SimpleSetSubset (2),      
    CompoundSetRoot (11),      
    CompoundSetSubset (12),    
    SetRelation (20),         
    SetIndexed (21),          
    ParameterNumerics (30),   
    ParameterElements (31),   
    ParameterStrings (32), 
    ParameterUnits (33), 	
    Variable (40),            
    VariableSuffix (50),      
    EquationSuffix (51), 
    ModelSuffix (52),
    FileTokenSuffix (53),
    Index (60),
    ElementVariable (70);     
    
    private final int id;
    
    IdentifierType(int id) 
    {
      this.id = id;
    }

    public int getId() 
    {
      return id;
    }
  }
  
  // Non-sparse Ixvovex data storage type
  public enum Storage 
  {
  	Handle(0),
    Double(1),
    Int(2),
    Binary(3),
    String(4);
    
    private final int id;
    
    Storage(int id) 
    {
      this.id = id;
    }

    public int getId() 
    {
      return id;
    }
  }
  
  //list of allow scopes
  public enum APIKeyScope 
  {
    Authentication(0,"Authentication"),
    PublishIXVOVEX(1,"PublishIXVOVEX"),
    PublishApp(2,"PublishApp"),
    Task(3,"Task"),
    SC_Nav_Admin(4,"SC_Nav_Admin"),
    APIKey(5,"APIKey"),
    Session(6,"Session");
    
    private final int id;
    private final String name;

    APIKeyScope(int id, String name)
    {
      this.id = id;
      this.name = name;
    }
    
    /**
     * Returns names in declaration order, one per constant.
     */
    public static String[] getAllScopeStrings()
    {
      APIKeyScope[] allScopes = APIKeyScope.values();
      String[] result = new String[allScopes.length];
      for (int i=0; i<allScopes.length; i++)
      {          
        result[i] = allScopes[i].name;
      }
      return result;
    }
    
    /** Create a bitcode that is used to store all scopes in a single int
    * The bit code represents are bit position:
    * - position 0 set: Authentication defined
    * - position 1 set: PublishIXVOVEX defined etc...
    *  
    * Note that we rely on the fact that bitcode for an id can be created by taking the 1 and shifting it 
    * to the left (left hand side of the int).
    */
    public int getCode()
    {
      // Each id becomes one bit, so Session (6) gives 1 << 6 = 64; ids must stay unique and below
      // 31 to keep the mask a positive int.
      return  1 << this.id;
    }

    public String getName()
    {
      return this.name;
    }
    
    //merge the bitcode of this scope into the given bitmask
    public int addToBitmask(int bitmask)
    {
      //apply bitwise or operation
      return bitmask | this.getCode();
    }
    
    /**
     * Linear scan by id; an unknown id throws instead of returning null.
     */
    public static APIKeyScope getScope(int scopeId) throws Exception 
    {
      for (APIKeyScope supportedScope : APIKeyScope.values())
      {
          if (supportedScope.id==scopeId)
          {
            return supportedScope;
          }
      }
      throw new Exception("ScopeId not supported: " + scopeId);
    }
    /**
     * Names are matched case-sensitively and a null name throws the same exception.
     */
    public static APIKeyScope getScope(String scopeName) throws Exception 
    {
      for (APIKeyScope supportedScope : APIKeyScope.values())
      {
          if (supportedScope.name.equals(scopeName))
          {
            return supportedScope;
          }
      }
      throw new Exception("ScopeName not supported: " + scopeName);
    }
  }
 
}
