'sample text'
