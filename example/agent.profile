# Agent profile for the example; the README's start command runs from the project's root.
agent.processName=ShopProcess
agent.agentName=ShopAgent
attribute.decoration.enable.extension=true
attribute.decoration.forceReportInterval.configuration=720
attribute.decoration.jsonFileName.configuration=example/attribute-decoration.json
